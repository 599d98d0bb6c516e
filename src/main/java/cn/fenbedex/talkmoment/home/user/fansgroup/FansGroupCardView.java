/*
 * Shows a fan group's card under a title bar inside a scroll view, with a row of member actions
 * that depends on who is viewing. setUid loads the group hosted by a user and builds a
 * GroupMemberCardView. That card then fetches a host group from FansGroupManager and the member's
 * status, and only then adds a MemberActionView. setFansGroupShareModel instead shows a known
 * group as the viewer's own card. The outer groupModel field is shared by all three classes: the
 * action buttons, the share dialog, saving and reportShare all read its groupId, so it must be set
 * before any of them runs.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.DebugLog;
import cn.fenbedex.corelib.core.ResultCallback2;
import cn.fenbedex.talkmoment.AppController;
import cn.fenbedex.talkmoment.AppPrefs;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.R;
import cn.fenbedex.talkmoment.framework.share.ShareManager;
import cn.fenbedex.talkmoment.framework.share.ShareMenuItem;
import cn.fenbedex.talkmoment.widget.ActionSheet;
import cn.fenbedex.talkmoment.widget.ActionSheetContentView;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import unnamed.FileUtil;
import unnamed.HttpClient;
import unnamed.LayoutUtil;
import unnamed.TimeFormatter;
import unnamed.UrlUtils;

public class FansGroupCardView extends ViewGroup {

	private TitleBar2 titleView;
	private ScrollView scrollView;
	/**
	 * Whose card is shown; compared with AppPrefs.getUid() to tell the viewer's own card from
	 * another user's, and also read by MemberActionView when it measures and lays out.
	 */
	private int uid;
	/**
	 * Replaced by each setContentModel call; saveImage captures the share card inside it.
	 */
	private GroupMemberCardView memberCard;
	/**
	 * Group the actions operate on; it stays null until a callback or setFansGroupShareModel fills
	 * it.
	 */
	private FansGroupModel groupModel;

	public FansGroupCardView(Context context) {
		super(context);

		setBackgroundColor(0xFFE5E5E5);

		titleView = new TitleBar2(getContext());
		titleView.setTitle("圈子名片");
		addView(titleView);

		scrollView = new ScrollView(getContext());
		scrollView.setBackgroundColor(0xFFE5E5E5);
		addView(scrollView);
	}

	public void setUid(final int uid) {
		this.uid = uid;

		// Nothing is shown until this callback returns a group; a null result leaves the scroll
		// view empty.
		FansGroupManager.getInstance().loadGroupByHost(uid, new ResultCallback2<FansGroupModel>() {
			@Override
			public void onResult(FansGroupModel result) {
				if (result == null) return;
				setContentModel(result);

				// Passes the outer uid, so the status request asks about the card's owner.
				memberCard.setUid(FansGroupCardView.this.uid);

				// setContentModel has already run at this point, so the card's parent group is
				// whatever groupModel held before, possibly null; on the viewer's own card the
				// loaded group then fills groupModel if it is still empty.
				if (FansGroupCardView.this.uid == AppPrefs.getUid()) {
					memberCard.shareCard.enableQrcode();
					if (groupModel == null) groupModel = result;
				}
			}
		});
	}

	/**
	 * Builds a fresh card with groupModel as its parent group and the given model as its displayed
	 * content. ScrollView holds a single direct child, so this can add a card only once per
	 * instance.
	 */
	private void setContentModel(FansGroupModel fansGroupModel) {
		memberCard = new GroupMemberCardView(getContext());
		memberCard.setParentGroupModel(groupModel);
		memberCard.setFansGroupModel(fansGroupModel);
		scrollView.addView(memberCard);
	}

	public void setTitle(String title) {
		titleView.setTitle(title);
	}

	/**
	 * Shows the given group as the viewer's own shareable card. uid becomes the current user, so
	 * MemberActionView takes its own-card branch and never reads the null status data passed to
	 * setmMenuView.
	 */
	public void setFansGroupShareModel(FansGroupModel groupModel) {
		this.uid = AppPrefs.getUid();
		this.groupModel = groupModel;
		setContentModel(groupModel);
		memberCard.enableQrcodeShare();
		memberCard.setmMenuView(null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// A height spec of 0 means UNSPECIFIED, so the title bar picks its own height, and the
		// scroll view gets exactly the rest, e.g. 1920 - 144 = 1776 px.
		titleView.measure(widthMeasureSpec, 0);
		LayoutUtil.measureExactly(scrollView, width, height - titleView.getMeasuredHeight());

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		LayoutUtil.layoutAt(titleView, 0, 0);
		// The scroll view starts at the title's bottom edge, so the title must be laid out first.
		LayoutUtil.layoutAt(scrollView, 0, titleView.getBottom());
	}

	/**
	 * Stacks the share card and, once the member status arrives, the action row below it, with
	 * both sharing one horizontally centered x.
	 */
	public class GroupMemberCardView extends ViewGroup {

		/**
		 * Group the member is checked against and named in the join tip; when it is null, the
		 * status request falls back to the host group's id.
		 */
		private FansGroupModel parentGroupModel;
		private MemberActionView menuView;
		private WaShareUserCard shareCard;

		public GroupMemberCardView(Context context) {
			super(context);

			shareCard = new WaShareUserCard(getContext(), true);
			addView(shareCard);
		}

		public void setParentGroupModel(FansGroupModel groupModel) {
			this.parentGroupModel = groupModel;
		}

		public void setFansGroupModel(final FansGroupModel groupModel) {
			shareCard.setModel(groupModel);
		}

		/**
		 * The uid parameter only goes into the status URL; the action row later reads the outer
		 * card's uid.
		 */
		public void setUid(final int uid) {
			FansGroupManager.getInstance().getHostGroup(new ResultCallback2<FansGroupModel>() {
				@Override
				public void onResult(FansGroupModel groupModel) {
					// Without a host group, no status request is made and no action row is added.
					if(groupModel == null) {
						return;
					}
					// Another user's card: the actions act on the group the status is asked in.
					if (FansGroupCardView.this.groupModel == null) FansGroupCardView.this.groupModel = groupModel;
					String groupId = groupModel.groupId;
					// The status is requested for parentGroupModel's group when one is set,
					// otherwise for the host group just returned.
					String url = "https://chatbot.api.app-host.example/group/member/status?group=" + (parentGroupModel != null?parentGroupModel.groupId: groupId) + "&uid=" + uid;

					DebugLog.log("dev: activemember url:" + url);
					HttpClient.get(url, new HttpClient.ResponseCallback() {
						@Override
						public void onResponse(Exception e, String result) {
							try {
								// Any exception in here, such as unparsable text or a missing
								// result object, is caught and dropped, which leaves the card
								// without a tip or actions.
								JSONObject data = new JSONObject(result);
								// optInt returns 0 when err_no is absent, so a reply without it
								// counts as success.
								int errno = data.optInt("err_no");
								if (errno == 0) {
									JSONObject memebrData = data.optJSONObject("result");
									long createAt = memebrData.optLong("created_at");
									// The join tip needs the parent group's name, so it is skipped
									// when no parent was set; the action row is added either way.
									if(parentGroupModel != null) {
										String tip = TimeFormatter.formatDate(createAt) + "加入到" + parentGroupModel.name;
										shareCard.setTip(tip);
									}
									setmMenuView(memebrData);
								}
							} catch (Exception e1) {
							}
						}
					});
				}
			});
		}

        /**
         * Adds a new action row on each call. uid here is the outer card's uid, and data may be
         * null only when that uid is the current user, because the other branches read it.
         */
        public void setmMenuView(JSONObject data) {
            menuView = new MemberActionView(FansGroupCardView.this.getContext(), uid, data);
            addView(menuView);
        }

        public void enableQrcodeShare() {
			shareCard.enableQrcode();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// Total height is 32 dp of padding, plus the card, plus the action row and an 8 dp gap
			// if there is a row, plus another 32 dp.
			int height = LayoutUtil.dpToPx(32);

			shareCard.measure(width, 0);
			height += shareCard.getMeasuredHeight();

			if (menuView != null) {
				menuView.measure(shareCard.getMeasuredWidth(), 0);
				height += menuView.getMeasuredHeight() + LayoutUtil.dpToPx(8);
			}

			height += LayoutUtil.dpToPx(32);
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Centers the card: for a width of 1080 and a card width of 960, x = 60; the action
			// row reuses this x and sits 8 dp below the card.
			int x = (getMeasuredWidth() - shareCard.getMeasuredWidth()) / 2;
			int y = LayoutUtil.dpToPx(16);
			LayoutUtil.layoutAt(shareCard, x, y);

			if (menuView != null) {
				y = shareCard.getBottom() + LayoutUtil.dpToPx(8);
				LayoutUtil.layoutAt(menuView, x, y);
			}
		}
	}

    /**
     * Posts the viewer's uid, the group id and the app channel to the share-stats endpoint without
     * waiting for a reply. groupModel must be non-null, because only JSONException is caught here.
     */
    private void reportShare()
    {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", AppPrefs.getUid());
            params.put("group",groupModel.groupId);
            params.put("channel", UrlUtils.getChannel());

            HttpClient.post("https://chatbot.api.app-host.example/stats/user/group/share/post", params.toString(), (HttpClient.ResponseCallback) null);
        }catch (JSONException e) {
        }
    }

	/**
	 * Row of per-member buttons. Each toggling pair (active/cancel, block/unblock) shares one
	 * slot, with one half of the pair visible and the other gone.
	 */
	public class MemberActionView extends ViewGroup {
		ShareMenuItem activeButton;
		ShareMenuItem cancelActiveButton;
		ShareMenuItem blockButton;
		ShareMenuItem unblockButton;
		ShareMenuItem removeButton;
		ShareMenuItem shareButton;
		ShareMenuItem saveButton;

		// share data
		private ActionSheet shareDialog;

		/**
		 * Gap between button slots; onMeasure also uses it to compute itemWidth.
		 */
		private int itemSpacing = LayoutUtil.dpToPx(7);
		/**
		 * Width of one slot, set in onMeasure and reused by onLayout.
		 */
		private int itemWidth;

		public MemberActionView(Context context, int uid, JSONObject data) {
			super(context);

			// Marks the member as active in groupModel's group by posting a one-element members
			// array. Success is judged only by the absence of an exception, the reply body is not
			// checked, and on success the two buttons swap.
			activeButton = createButton("设为积极分子", R.drawable.ic_active, getContext(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject params = new JSONObject();
						params.put("group", groupModel.groupId);

						JSONArray memebers = new JSONArray();
						memebers.put(uid);
						params.put("members", memebers);

						HttpClient.post("https://chatbot.api.app-host.example/group/active/members/set", params.toString(), new HttpClient.ResponseCallback() {
							@Override
							public void onResponse(Exception e, String result) {
                                if (e != null) return;
                                AppController.getInstance().showToast("设置成功");
                                activeButton.setVisibility(GONE);
								cancelActiveButton.setVisibility(VISIBLE);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			addView(activeButton);

			// Mirrors the active request against the unset endpoint; on success the pair swaps
			// back.
			cancelActiveButton = createButton("取消积极分子", R.drawable.ic_cancel_active, getContext(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject params = new JSONObject();
						params.put("group", groupModel.groupId);

						JSONArray memebers = new JSONArray();
						memebers.put(uid);
						params.put("members", memebers);

						HttpClient.post("https://chatbot.api.app-host.example/group/active/members/unset", params.toString(), new HttpClient.ResponseCallback() {
							@Override
							public void onResponse(Exception e, String result) {
                                if (e != null) return;
                                AppController.getInstance().showToast("设置成功");
                                cancelActiveButton.setVisibility(GONE);
								activeButton.setVisibility(VISIBLE);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			addView(cancelActiveButton);

			// Blocking sends a GET with the viewer as auditor and this member as target; the
			// block/unblock pair swaps when the request raises no exception.
			blockButton = createButton("关进小黑屋", R.drawable.ic_block, FansGroupCardView.this.getContext(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {

                    String url = "https://chatbot.api.app-host.example/group/member/block?group="+ groupModel.groupId
                            + "&auditor_uid=" + AppPrefs.getUid() + "&member_uid=" + uid;
                    HttpClient.get(url, new HttpClient.ResponseCallback() {
                        @Override
                        public void onResponse(Exception e, String result) {
                            if (e != null) return;
                            AppController.getInstance().showToast("设置成功");
                            blockButton.setVisibility(GONE);
                            unblockButton.setVisibility(VISIBLE);
                        }
                    });
				}
			});
			addView(blockButton);

			unblockButton = createButton("放出小黑屋", R.drawable.ic_unblock, FansGroupCardView.this.getContext(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "https://chatbot.api.app-host.example/group/member/unblock?group="+ groupModel.groupId + "&auditor_uid=" + AppPrefs.getUid() + "&member_uid=" + uid;
					HttpClient.get(url, new HttpClient.ResponseCallback() {
						@Override
						public void onResponse(Exception e, String result) {
                            if (e != null) return;
                            AppController.getInstance().showToast("设置成功");
                            unblockButton.setVisibility(GONE);
							blockButton.setVisibility(VISIBLE);
						}
					});
				}
			});
			addView(unblockButton);

			// Removal also sends the viewer's uid. Afterwards all five management buttons are
			// hidden, so nothing is left to act on for this member.
			removeButton = createButton("踢出圈子", R.drawable.ic_remove, getContext(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						JSONObject params = new JSONObject();
						params.put("group", groupModel.groupId);
						params.put("uid", AppPrefs.getUid());

						JSONArray memebers = new JSONArray();
						memebers.put(uid);
						params.put("members", memebers);

						HttpClient.post("https://chatbot.api.app-host.example/group/members/remove", params.toString(), new HttpClient.ResponseCallback() {
							@Override
							public void onResponse(Exception e, String result) {
                                if (e != null) return;
                                AppController.getInstance().showToast("成功踢出");
                                LayoutUtil.hideViews(activeButton, cancelActiveButton, blockButton, unblockButton, removeButton);
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			addView(removeButton);

			shareButton = createButton("分享", R.drawable.ic_share, getContext(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Stats are reported before the dialog opens, so a share is counted even if
                    // the user then cancels.
                    reportShare();
					showShareDialog();
				}
			});
			addView(shareButton);

			saveButton = createButton("保存", R.drawable.ic_save, getContext(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveImage();
				}
			});
			addView(saveButton);

			// Own card, or a viewer who is neither host nor member: only share and save are offered
			if (uid == AppPrefs.getUid()) {
				LayoutUtil.showViews(shareButton, saveButton);
				LayoutUtil.hideViews(activeButton, cancelActiveButton, blockButton, unblockButton, removeButton);
			}else if (!FansGroupManager.getInstance().isCurrentUserHost(groupModel)
                    && !FansGroupManager.getInstance().isCurrentUserMember(groupModel)
                    ) {
                LayoutUtil.showViews(shareButton, saveButton);
                LayoutUtil.hideViews(activeButton, cancelActiveButton, blockButton, unblockButton, removeButton);
            }
			else {
			    // From here on the viewer is the host or a member. Share and save give way to
			    // management buttons, and the status data decides which half of each pair shows,
			    // so data must be non-null in this branch.
			    LayoutUtil.hideViews(shareButton, saveButton);
				// A nonzero activated_at (a missing value counts as 0) means the member is already
				// active, so only the cancel button stays; blocked works the same way for the
				// block pair.
				boolean isActive = data.optInt("activated_at") != 0 ? true: false;
				if (isActive) {
					activeButton.setVisibility(GONE);
				}else {
					cancelActiveButton.setVisibility(GONE);
				}

				boolean isBlock = data.optBoolean("blocked");
				if (isBlock) {
					blockButton.setVisibility(GONE);
				}else {
					unblockButton.setVisibility(GONE);
				}

                // Only an admin of groupModel is offered removal, and this visibility also decides
                // between three slots and two in onMeasure.
                boolean isAdmin = FansGroupManager.getInstance().isAdmin(groupModel);
                if(isAdmin) {
                    removeButton.setVisibility(VISIBLE);
                }else {
                    removeButton.setVisibility(GONE);
                }
			}
		}

		/**
		 * Shared builder for every button; the listener is attached here, so the caller only has
		 * to add the result.
		 */
		protected ShareMenuItem createButton(String title, int iconId, Context context,
				View.OnClickListener clickListener) {
			ShareMenuItem button  = new ShareMenuItem(context, true);
			button.setTitle(title);
			button.setIcon(iconId);
			button.setOnClickListener(clickListener);
			return button;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = LayoutUtil.dpToPx(86);

			// uid is the outer card's uid, the same value the constructor received through
			// setmMenuView.
			if (uid == AppPrefs.getUid()) {
				// Two slots and one gap: with a width of 960 and an itemSpacing of 21 px, each
				// slot is (960 - 21) / 2 = 469.
				itemWidth = (width - itemSpacing) / 2;
				LayoutUtil.measureExactly(shareButton, itemWidth, height);
				LayoutUtil.measureExactly(saveButton, itemWidth, height);
			}else {
				if (removeButton.getVisibility() == View.VISIBLE) {
					// Three slots and two gaps: (960 - 42) / 3 = 306.
					itemWidth = (width - itemSpacing * 2) / 3;
				}else {
					itemWidth = (width - itemSpacing) / 2;
				}

                // When the member owns the group, the single active/cancel slot takes the full
                // width.
                if(groupModel.isOwner(uid)) {
                    itemWidth = width;
                }
				// Every child is measured, hidden ones included, with the parent's own height spec
				// rather than the 86 dp row height.
				for (int i=0; i < getChildCount(); ++i) {
					getChildAt(i).measure(itemWidth, heightMeasureSpec);
				}
			}

			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			if (uid == AppPrefs.getUid()) {
				LayoutUtil.layoutAt(shareButton, 0, 0);
				LayoutUtil.layoutAt(saveButton, itemWidth + itemSpacing, 0);
			}else {

			    // An owner's row lays out only the active/cancel pair; the other buttons are not
			    // positioned.
			    if(groupModel.isOwner(uid)) {
                    LayoutUtil.layoutAt(activeButton, 0, 0);
                    LayoutUtil.layoutAt(cancelActiveButton, 0, 0);
                } else if(removeButton.getVisibility() == View.VISIBLE) {
					// Slots start at 0, at itemWidth + itemSpacing and at twice that, e.g. 0, 327
					// and 654 for an itemWidth of 306 and a spacing of 21.
					LayoutUtil.layoutAt(activeButton, 0, 0);
					LayoutUtil.layoutAt(cancelActiveButton, 0, 0);
					LayoutUtil.layoutAt(blockButton, itemWidth + itemSpacing, 0);
					LayoutUtil.layoutAt(unblockButton, itemWidth + itemSpacing, 0);
					LayoutUtil.layoutAt(removeButton, (itemWidth + itemSpacing) * 2, 0);
				}else {
					LayoutUtil.layoutAt(activeButton, 0, 0);
					LayoutUtil.layoutAt(cancelActiveButton, 0, 0);
					// Reads activeButton's right edge, so activeButton must be laid out before
					// blockButton in this pass.
					LayoutUtil.layoutAt(blockButton, activeButton.getRight() + itemSpacing, 0);
					LayoutUtil.layoutAt(unblockButton, blockButton.getLeft(), 0);
				}
			}
		}

		/**
		 * The list position picks the action: 0 shares the group page link with its name, intro
		 * and avatar, and 1 saves and shares the card image. The dialog closes after either one.
		 */
		public void showShareDialog() {
			ArrayList<String> buttonTitles = new ArrayList<String>();
			buttonTitles.add("链接分享");
			buttonTitles.add("二维码分享");

			shareDialog = new ActionSheet.ListDialogBuilder().setItems(buttonTitles).setCancelable(true)
					.setListener(new ActionSheet.ListDialogListener() {
						@Override
						public void onItemClick(String title, int position, int index) {
							String link = "http://app-host.example/group/group.html?group=" + groupModel.groupId;
							String groupInfo = "圈子：" + groupModel.name;
							if (position == 0) {
                                ShareManager.getInstance().shareWebImage(groupInfo, link, groupModel.intro, groupModel.avatarUrl, null);
							}else if (position == 1) {
								saveImage();
							}

							shareDialog.dismiss();
						}
					}).build(getContext());

			shareDialog.show();

			// Cancelling from the sheet's content view dismisses the same dialog.
			shareDialog.getContentView().setOnCancelListener(new ActionSheetContentView.OnCancelListener() {
				@Override
				public void onCancel() {
					if (shareDialog != null) {
						shareDialog.dismiss();
					}
				}
			});
		}

		/**
		 * Captures the share card now, then writes and shares the PNG only inside onGranted, which may run
		 * later or not at all. The path is returned at once either way. The file is named by group
		 * id, so repeated saves overwrite the same file. PNG is lossless, so the quality value 90
		 * has no effect.
		 */
		private String saveImage() {
			// The bitmap is taken before the permission request, so it shows the card as it is at
			// this moment, even if the write happens later.
			final Bitmap bitmap = captureView(memberCard.shareCard);
			final String path = FileUtil.getImageDir() + "/" + groupModel.groupId + ".png";
			final File file = new File(path);

			PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
				@Override
				public void onGranted() {
                    FileUtil.prepareImageFile(getContext(), file, path);
					try {
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						try {
							bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
							fileOutputStream.flush();
						} finally {
							fileOutputStream.close();
						}
						// The toast and the share of the saved path come only after the stream has
						// closed without error; any failure is printed and no share follows.
						AppController.getInstance().showToast("保存成功");
						ShareManager.getInstance().shareLocalImage(path);
					} catch (Exception e) {
						e.printStackTrace();
					}
					memberCard.destroyDrawingCache();
                }
			});

			return path;
		}

		/**
		 * Renders the view into a new ARGB_8888 bitmap of its current size. A view that has not
		 * been laid out has a width or height of 0, and Bitmap.createBitmap throws
		 * IllegalArgumentException for that.
		 */
		private Bitmap captureView(View v) {
			v.setDrawingCacheEnabled(true);
			v.setDrawingCacheQuality(1048576);
			Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			v.draw(canvas);
			return bitmap;
		}

	}
}
