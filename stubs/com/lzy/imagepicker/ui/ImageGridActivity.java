// Stand-in for the gallery picker com.lzy.imagepicker: the grid of the real image files in
// ImagePicker's folder. One tap picks an image (single mode) or toggles it (multi mode, closed by
// the done button); the chosen ones go back under ImagePicker.RESULT_CODE_ITEMS in
// EXTRA_RESULT_ITEMS. Extras: "IMAGES" (images selected already), "TAKE" (take a photo at once).
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageGridActivity extends Activity {
    public static final String EXTRAS_TAKE_PICKERS = "TAKE";
    public static final String EXTRAS_IMAGES = "IMAGES";
    private static final int REQUEST_CAMERA = 1001;
    private static final int COLUMNS = 4;

    private ImagePicker picker;
    private ArrayList<ImageItem> images;
    private Button doneButton;
    private BaseAdapter adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = ImagePicker.getInstance();
        picker.setTakeImagePath(null);
        picker.getSelectedImages().clear();
        ArrayList<ImageItem> preset = (ArrayList<ImageItem>) getIntent().getSerializableExtra(EXTRAS_IMAGES);
        if (preset != null) {
            picker.getSelectedImages().addAll(preset);
        }
        // Only the image files of one folder are listed here, newest first, while the library
        // reads the images of the whole device from the media store and groups them into folders.
        images = picker.listImages(this);

        Button back = PickerUi.button(this, "返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = new TextView(this);
        title.setText("图片 (" + images.size() + ")");
        LinearLayout bar = PickerUi.bar(this, back, title);
        if (picker.isShowCamera()) {
            Button camera = PickerUi.button(this, "拍照");
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takePhoto();
                }
            });
            bar.addView(camera);
        }
        if (picker.isDeletable()) {
            Button delete = PickerUi.button(this, "删除");
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(ImagePicker.RESULT_CODE_DELETE);
                    finish();
                }
            });
            bar.addView(delete);
        }
        if (picker.isMultiMode()) {
            doneButton = PickerUi.button(this, "");
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnItems(picker.getSelectedImages());
                }
            });
            bar.addView(doneButton);
            updateDoneButton();
        }

        final int cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public ImageItem getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ImageGridActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.setImageBitmap(PickerUi.decode(getItem(position).b, cellSize));
                // A selected image is framed in the bar's colour.
                boolean selected = picker.getSelectedImages().contains(getItem(position));
                int frame = selected ? cellSize / 16 : 0;
                cell.setPadding(frame, frame, frame, frame);
                cell.setBackgroundColor(selected ? 0xFF1AAD19 : 0);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onImageClick(images.get(position));
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        if (getIntent().getBooleanExtra(EXTRAS_TAKE_PICKERS, false)) {
            takePhoto();
        }
    }

    private void onImageClick(ImageItem item) {
        ArrayList<ImageItem> selected = picker.getSelectedImages();
        if (!picker.isMultiMode()) {
            selected.clear();
            selected.add(item);
            returnItems(selected);
            return;
        }
        // In multi mode a tap toggles the image here, while the library's grid opens the tapped
        // image in its preview and selects through a check box on each cell.
        if (selected.contains(item)) {
            selected.remove(item);
        } else if (selected.size() < picker.getSelectLimit()) {
            selected.add(item);
        } else {
            Toast.makeText(this, "最多选择" + picker.getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        updateDoneButton();
        adapter.notifyDataSetChanged();
    }

    private void updateDoneButton() {
        int count = picker.getSelectedImages().size();
        doneButton.setText("完成(" + count + "/" + picker.getSelectLimit() + ")");
        doneButton.setEnabled(count > 0);
    }

    private void returnItems(ArrayList<ImageItem> items) {
        setResult(ImagePicker.RESULT_CODE_ITEMS,
                new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, new ArrayList<>(items)));
        finish();
    }

    private void takePhoto() {
        try {
            // The capture intent carries no output file, so the camera hands back only a small
            // bitmap in the "data" extra; the library instead gives the camera a file to write the
            // full picture to.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The camera's picture is saved into the folder and returned alone; it stays out of the
     * selection and is kept as ImagePicker's take-image path.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        Bitmap photo = resultCode == RESULT_OK && data != null && data.getExtras() != null
                ? (Bitmap) data.getExtras().get("data") : null;
        File file = photo == null ? null : new File(picker.getImageFolder(this), "IMG_" + System.currentTimeMillis() + ".jpg");
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                file = null;
            }
        }
        if (file == null) {
            if (getIntent().getBooleanExtra(EXTRAS_TAKE_PICKERS, false)) {
                finish();
            }
            return;
        }
        picker.setTakeImagePath(file.getAbsolutePath());
        ArrayList<ImageItem> taken = new ArrayList<>();
        taken.add(new ImageItem(file));
        returnItems(taken);
    }
}
