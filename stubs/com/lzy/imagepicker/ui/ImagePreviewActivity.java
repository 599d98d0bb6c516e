// Stand-in for the gallery picker com.lzy.imagepicker: shows the given images one at a time
// (a tap on the image moves to the next) and lets the user keep or drop each. Extras:
// EXTRA_IMAGE_ITEMS, EXTRA_SELECTED_IMAGE_POSITION, EXTRA_FROM_ITEMS (the items were chosen
// already, so all start kept; else those in ImagePicker's selection do), "isOrigin". The done
// button returns the kept ones under RESULT_CODE_ITEMS in EXTRA_RESULT_ITEMS, and they become
// ImagePicker's selection.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

public class ImagePreviewActivity extends Activity {
    public static final String ISORIGIN = "isOrigin";

    private ArrayList<ImageItem> images;
    private final ArrayList<ImageItem> kept = new ArrayList<>();
    private int position;
    private TextView title;
    private Button keepButton;
    private Button doneButton;
    private ImageView imageView;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = (ArrayList<ImageItem>) getIntent().getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
        if (images == null) {
            images = new ArrayList<>();
        }
        position = Math.max(0, Math.min(getIntent().getIntExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0), images.size() - 1));
        boolean fromItems = getIntent().getBooleanExtra(ImagePicker.EXTRA_FROM_ITEMS, false);
        for (ImageItem item : images) {
            if (fromItems || ImagePicker.getInstance().getSelectedImages().contains(item)) {
                kept.add(item);
            }
        }

        Button back = PickerUi.button(this, "返回");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = new TextView(this);
        LinearLayout bar = PickerUi.bar(this, back, title);
        keepButton = PickerUi.button(this, "");
        keepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (images.isEmpty()) {
                    return;
                }
                ImageItem item = images.get(position);
                if (!kept.remove(item)) {
                    kept.add(item);
                }
                show();
            }
        });
        bar.addView(keepButton);
        doneButton = PickerUi.button(this, "");
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnKept();
            }
        });
        bar.addView(doneButton);

        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!images.isEmpty()) {
                    position = (position + 1) % images.size();
                    show();
                }
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        show();
    }

    private void show() {
        boolean empty = images.isEmpty();
        title.setText(empty ? "0/0" : (position + 1) + "/" + images.size());
        keepButton.setText(!empty && kept.contains(images.get(position)) ? "已选" : "选择");
        doneButton.setText("完成(" + kept.size() + ")");
        imageView.setImageBitmap(empty ? null
                : PickerUi.decode(images.get(position).b, getResources().getDisplayMetrics().widthPixels));
    }

    private void returnKept() {
        // Kept images go back in the order they were shown.
        ArrayList<ImageItem> result = new ArrayList<>();
        for (ImageItem item : images) {
            if (kept.contains(item)) {
                result.add(item);
            }
        }
        ImagePicker.getInstance().getSelectedImages().clear();
        ImagePicker.getInstance().getSelectedImages().addAll(result);
        // The original-image flag is only passed back as the caller sent it, while the library's
        // preview lets the user switch it with a check box.
        setResult(ImagePicker.RESULT_CODE_ITEMS, new Intent()
                .putExtra(ImagePicker.EXTRA_RESULT_ITEMS, result)
                .putExtra(ISORIGIN, getIntent().getBooleanExtra(ISORIGIN, false)));
        finish();
    }
}
