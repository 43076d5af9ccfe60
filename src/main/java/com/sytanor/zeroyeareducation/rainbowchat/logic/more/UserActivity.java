/*
 * Shows and edits the signed-in user's own profile, using the local user object cached by the IM
 * client manager instead of loading data through the base activity. initViews binds the views,
 * reads that cached user, and fills in the texts, the new-item flags, the photo and voice counts
 * and the avatar. initListeners then wires each row to an edit dialog or a sub-screen. Edits go
 * through DataAsyncTask, which picks an HttpRestHelper call from an action code and, on success,
 * writes the new value back into the shared localUser and repaints. The photo and voice screens
 * return their new counts through onActivityResult; every other result goes to the avatar change
 * wrapper.
 */
package com.sytanor.zeroyeareducation.rainbowchat.logic.more;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytanor.zeroyeareducation.MainApplication;
import com.sytanor.zeroyeareducation.R;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.AvatarHelper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ProfileAvatarChangeWrapper;
import com.sytanor.zeroyeareducation.rainbowchat.logic.more.avatar.ShowUserAvatar;
import com.sytanor.zeroyeareducation.rainbowchat.logic.profile.ProfileHelper;
import com.sytanor.zeroyeareducation.rainbowchat.network.http.HttpRestHelper;
import com.sytanor.zeroyeareducation.rainbowchat.utils.IntentFactory;
import com.sytanor.zeroyeareducation.rainbowchat.utils.PreferencesToolkits;
import com.eva.android.DataLoadableActivity;
import com.eva.android.widget.DataLoadingAsyncTask;
import com.eva.android.widget.alert.AlertDialog;
import com.eva.epc.common.util.CommonUtils;
import com.eva.framework.dto.DataFromServer;
import com.x52im.rainbowchat.http.logic.dto.RosterElementEntity;

import java.lang.reflect.Field;

/**
 * “用户信息”界面。
 * <p>
 * 注意：本界面只用于显示“自己的”用户信息！
 */
public class UserActivity extends DataLoadableActivity {

    /**
     * Action codes passed as the first execute parameter of DataAsyncTask; they choose both the
     * server call and how onPostExecuteImpl applies the result.
     */
    private final static int IS_CHANGE_BASE_INFO = 0;
    private final static int IS_CHANGE_PASSWORD = 1;
    private final static int IS_CHANGE_WHATSUP = 2;
    private final static int IS_CHANGE_OTHERCAPTION = 3;
    private static final String TAG = UserActivity.class.getSimpleName();
    /**
     * 打开个人相册界面时使用的请求码.
     */
    public final static int RESULT_CODE_FOR_UPLOAD_PHOTOS = 1;
    /**
     * 打开个人语音心情界面时使用的请求码.
     */
    public final static int RESULT_CODE_FOR_UPLOAD_PVOICES = 2;

    /**
     * Preference keys for the "new" badges on the photo and voice rows. refreshNewFlags reads a
     * missing key as true, so each badge shows until its row is tapped once.
     */
    public static final String SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW = "__my_profile_photo_new__";
    public static final String SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW = "__my_profile_voice_new__";
    private ImageView viewAvatar = null;
    private Button nickNameLinerLayout;
    private Button whatsupLinerLayout;
    private Button othercaptionLinerLayout;
    private Button profilePhotoLinerLayout;
    private Button profileVoiceLinerLayout;
    private TextView nameTextView;
    private Button changePswBtn;
    private TextView whatsupTextView;
    private TextView othercaptionTextView;
    private TextView viewPhotosCount;
    private TextView viewPVoiceCount;
    /**
     * Created in initViews after the views exist; onActivityResult forwards to it every request
     * code other than the photo and voice codes.
     */
    private ProfileAvatarChangeWrapper profilePhotoWrapper = null;

    /**
     * Shared by the dialogs, DataAsyncTask and refreshDatas. It is read once in initViews, and
     * successful edits change this object in place, so the screen and the cached user stay in
     * step.
     */
    private RosterElementEntity localUser;


    @Override
    protected void initViews() {
        // The title bar id is set before setContentView, so the base activity can find the custom
        // title bar in this layout.
        customeTitleBarResId = R.id.user_info_title_bar;
        setContentView(R.layout.user_info);
        nameTextView = (TextView) findViewById(R.id.user_info_name_text);
        changePswBtn = (Button) findViewById(R.id.user_info_update_psw_btn);
        whatsupTextView = (TextView) findViewById(R.id.user_info_update_whatsup_text);
        othercaptionTextView = (TextView) findViewById(R.id.user_info_update_othercaption_text);
        viewPhotosCount = (TextView) findViewById(R.id.user_info_photos_count);
        viewPVoiceCount = (TextView) findViewById(R.id.user_info_voices_count);
        viewAvatar = ((ImageView) findViewById(R.id.main_more_settings_avatarView));
        nickNameLinerLayout = (Button) findViewById(R.id.user_info_nick_nameBtn);
        whatsupLinerLayout = (Button) findViewById(R.id.user_info_what_s_up_btn);
        othercaptionLinerLayout = (Button) findViewById(R.id.user_info_other_captionBtn);
        profilePhotoLinerLayout = (Button) findViewById(R.id.user_info_photosBtn);
        profileVoiceLinerLayout = (Button) findViewById(R.id.user_info_profilevoicesBtn);
        setTitle(R.string.user_info_title);

        // 禁用界面创建时的自动数据加载
        setLoadDataOnCreate(false);

        // The user comes from memory and can be null; refreshDatas, loadAvatar and the photo and
        // voice rows all check for null before using it.
        MainApplication app = MainApplication.getInstance(this);
        localUser = app.getIMClientManager().getLocalUserInfo();

        // 刷新相册、语音心情上的新标识
        refreshNewFlags();

        // 数据直接取自内存中缓存的本地用户信息
        refreshDatas();
        // The wrapper gets the root layout view so it can work with the avatar change flow; it
        // must exist before any activity result arrives.
        profilePhotoWrapper = new ProfileAvatarChangeWrapper(this, findViewById(R.id.user_info_MainLL));

        // 加载头像
        loadAvatar();
    }

    @Override
    protected void initListeners() {
        // Reads the local user again from the client manager at click time, instead of using the
        // cached field, and only opens the avatar viewer when that user is present.
        viewAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RosterElementEntity curUser = MainApplication.getInstance(UserActivity.this).getIMClientManager().getLocalUserInfo();
                if (curUser != null)
                    AvatarHelper.showAvatarImage(UserActivity.this, curUser.getUser_uid(), null);
            }
        });

        nickNameLinerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater factory = UserActivity.this.getLayoutInflater();
                // The dialog body is a freshly inflated layout, so every click builds a new
                // EditText that starts with the current nickname.
                final View dialogView = factory.inflate(R.layout.user_info_update_user_nickname, (LinearLayout)
                        UserActivity.this.findViewById(R.id.user_info_update_user_nickname_LL));
                final EditText nicknameView = (EditText) dialogView.findViewById(R.id.user_info_update_user_nicknameView);
                nicknameView.setText(localUser == null ? "" : localUser.getNickname());

                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                builder.setTitle($$(R.string.user_info_update_nick_name_title))
                        .setView(dialogView)
                        .setPositiveButton($$(R.string.general_save),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Whitespace-only input is rejected with a long toast, and
                                        // the dialog then closes without sending anything.
                                        if (CommonUtils.isStringEmpty(nicknameView.getText().toString(), true))
                                            Toast.makeText(UserActivity.this,
                                                    R.string.user_info_update_nick_name_validate, Toast.LENGTH_LONG).show();
                                        else {
                                            // 昵称未变化时不提交
                                            if (!localUser.getNickname().equals(nicknameView.getText().toString().trim())) {
                                                // Parameters are {action, nickname, sex, uid}; the
                                                // current sex is sent unchanged, and
                                                // onPostExecuteImpl later copies params[1] and
                                                // params[2] back into localUser. For example, a
                                                // stored "Tom" and typed " Tom " trim to equal
                                                // values, so nothing is sent; typed "Tom2" is sent
                                                // as typed.
                                                new DataAsyncTask().execute(Integer.valueOf(IS_CHANGE_BASE_INFO),
                                                        nicknameView.getText().toString(), localUser.getUser_sex(),
                                                        (String) localUser.getUser_uid());
                                            }
                                        }
                                    }
                                }).setNegativeButton($$(R.string.general_cancel), null).show();
            }
        });

        whatsupLinerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater factory = UserActivity.this.getLayoutInflater();
                final View dialogView = factory.inflate(R.layout.user_info_update_whatsup, (LinearLayout)
                        UserActivity.this.findViewById(R.id.user_info_update_what_s_up_LL));

                final EditText whatsupView = (EditText) dialogView.findViewById(R.id.user_info_update_whatsupView);
                // A null user pre-fills an empty field; otherwise the current what's-up text is
                // shown, which may itself be null.
                whatsupView.setText(localUser == null ? "" : localUser.getWhatsUp());

                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                builder.setTitle($$(R.string.user_info_what_s_up))
                        .setView(dialogView)
                        .setPositiveButton($$(R.string.general_save),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Submitted when none is stored yet or the trimmed text
                                        // differs; equal trimmed text is skipped.
                                        if (localUser.getWhatsUp() == null || !localUser.getWhatsUp().equals(whatsupView.getText().toString().trim())) {
                                            // Parameters are {action, text, uid}; the untrimmed
                                            // text is sent and, on success, stored as params[1].
                                            new DataAsyncTask().execute(Integer.valueOf(IS_CHANGE_WHATSUP),
                                                    whatsupView.getText().toString(), (String) localUser.getUser_uid());
                                        }
                                    }
                                }).setNegativeButton($$(R.string.general_cancel), null).show();
            }
        });

        othercaptionLinerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater factory = UserActivity.this.getLayoutInflater();
                final View dialogView = factory.inflate(R.layout.user_info_update_othercaption, (LinearLayout)
                        UserActivity.this.findViewById(R.id.user_info_update_othercaption_LL));

                final EditText othercaptionView = (EditText) dialogView.findViewById(R.id.user_info_update_othercaptionView);
                othercaptionView.setText(localUser == null ? "" : localUser.getUserDesc());

                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                builder.setTitle($$(R.string.user_info_other_caption))
                        .setView(dialogView)
                        .setPositiveButton($$(R.string.general_save),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Same rule as what's-up: an unchanged trimmed value means
                                        // nothing is submitted.
                                        if (localUser.getUserDesc() == null || !localUser.getUserDesc().equals(othercaptionView.getText().toString().trim())) {
                                            // Same shape as the what's-up submit: {action, text,
                                            // uid}, and on success the text becomes the user
                                            // description.
                                            new DataAsyncTask().execute(Integer.valueOf(IS_CHANGE_OTHERCAPTION),
                                                    othercaptionView.getText().toString(), (String) localUser.getUser_uid());
                                        }
                                    }
                                }).setNegativeButton($$(R.string.general_cancel), null).show();
            }
        });

        // The password dialog controls its own closing through allowCloseDialog, so a failed check
        // keeps the three fields and their error marks on screen.
        changePswBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater factory = UserActivity.this.getLayoutInflater();
                final View dialogView = factory.inflate(R.layout.user_info_update_user_psw, (LinearLayout)
                        UserActivity.this.findViewById(R.id.user_info_update_user_psw_LL));

                final EditText oldPswView = (EditText) dialogView.findViewById(R.id.user_info_update_user_psw_old_psw);
                final EditText newPswView = (EditText) dialogView.findViewById(R.id.user_info_update_user_psw_new_psw);
                final EditText reNewPswView = (EditText) dialogView.findViewById(R.id.user_info_update_user_psw_repeat_new_psw);

                // Each dialog starts with all three fields empty.
                oldPswView.setText("");
                newPswView.setText("");
                reNewPswView.setText("");

                AlertDialog.Builder builder = new AlertDialog.Builder(UserActivity.this);
                builder.setTitle($$(R.string.user_info_update_psw_title))
                        .setView(dialogView)
                        .setPositiveButton($$(R.string.general_save),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // checkPasswordValide sets an error on the first field
                                        // that fails and returns false; only true leads to a
                                        // submit.
                                        boolean ok = checkPasswordValide(oldPswView, newPswView, reNewPswView);
                                        if (ok) {
                                            String newPsw = String.valueOf(newPswView.getText());
                                            String oldPsw = String.valueOf(oldPswView.getText());
                                            // Parameters are {action, old, new, uid}, matching the
                                            // argument order that doInBackground passes to the
                                            // password call.
                                            new DataAsyncTask().execute(Integer.valueOf(IS_CHANGE_PASSWORD),
                                                    oldPsw, newPsw, (String) localUser.getUser_uid());
                                            // Closing is allowed again before the button handler
                                            // returns, so a dialog that was held open by an
                                            // earlier failed check can now close.
                                            allowCloseDialog(dialog, true);
                                        } else {
                                            // 借助反射技术控制能否关闭对话框
                                            allowCloseDialog(dialog, false);
                                        }
                                    }
                                }).setNegativeButton($$(R.string.general_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel also restores closing, because a failed save may
                                        // have blocked it.
                                        allowCloseDialog(dialog, true);
                                    }
                                }).show().setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Back or a touch outside closes it too, after a failed
                                        // validation as well.
                                        allowCloseDialog(dialog, true);
                                        dialog.dismiss();
                                    }
                                });
            }
        });

        // The "new" flag is cleared on every tap, even when localUser is null and the photos
        // screen is not opened.
        profilePhotoLinerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 仅当当前用户信息已加载时才允许打开相册界面
                if (localUser != null) {
                    // 打开相册界面（其返回结果在onActivityResult中处理）
                    startActivityForResult(IntentFactory.createPhotosViewActivityIntent(UserActivity.this,
                            localUser.getUser_uid(), true), RESULT_CODE_FOR_UPLOAD_PHOTOS);
                }
                // 点击相册即视为已查看，清除相册上的新标识
                PreferencesToolkits.set(UserActivity.this, SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW, false);
                // Repaints the badges at once from the preference just written.
                refreshNewFlags();
            }
        });

        // Mirrors the photo row: it opens the voice screen with its own request code and clears
        // the voice badge.
        profileVoiceLinerLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (localUser != null) {
                    // 打开语音心情界面（其返回结果在onActivityResult中处理）
                    startActivityForResult(IntentFactory.createPVoiceViewActivityIntent(UserActivity.this,
                            localUser.getUser_uid(), true), RESULT_CODE_FOR_UPLOAD_PVOICES);
                }
                // 点击语音心情即视为已查看，清除语音心情上的新标识
                PreferencesToolkits.set(UserActivity.this, SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW, false);
                refreshNewFlags();
            }
        });

        // The subclass listeners are registered first; the base class listeners are added last.
        super.initListeners();
    }

    /**
     * Each badge is visible when its preference is true or missing and hidden when it is false;
     * the views are looked up on each call, not cached.
     */
    private void refreshNewFlags() {
        View viewPhotoNewFlag = findViewById(R.id.user_info_photos_viewNewFlag);
        View viewVoiceNewFlag = findViewById(R.id.user_info_voices_viewNewFlag);

        if (PreferencesToolkits.is(this, SHARED_PREFERENCES_KEY_MY$PROFILE_PHOTO_NEW, true)) {
            viewPhotoNewFlag.setVisibility(View.VISIBLE);
        } else {
            viewPhotoNewFlag.setVisibility(View.GONE);
        }

        if (PreferencesToolkits.is(this, SHARED_PREFERENCES_KEY_MY$PROFILE_VOICE_NEW, true)) {
            viewVoiceNewFlag.setVisibility(View.VISIBLE);
        } else {
            viewVoiceNewFlag.setVisibility(View.GONE);
        }
    }

    /**
     * Repaints the texts from localUser and requests fresh counts; it runs at startup and after
     * each successful edit, so the counts are fetched again each time.
     */
    private void refreshDatas() {
        Log.e(TAG, "----> u=" + localUser);

        if (localUser != null) {
            Log.e(TAG, "----> u is not null");

            nameTextView.setText(localUser.getNickname());

            // A blank what's-up or description shows a hint string in the view instead of an empty
            // line.
            if (CommonUtils.isStringEmpty(localUser.getWhatsUp(), true)) {
                whatsupTextView.setText($$(R.string.user_info_what_s_up_enter_hint));
            } else {
                whatsupTextView.setText(localUser.getWhatsUp());
            }

            if (CommonUtils.isStringEmpty(localUser.getUserDesc(), true)) {
                othercaptionTextView.setText($$(R.string.user_info_other_caption_hint));
            } else {
                othercaptionTextView.setText(localUser.getUserDesc());
            }

            Log.e(TAG, "----> u.getUserAvatarFileName=" + localUser.getUserAvatarFileName() + ", isNull?" + (localUser.getUserAvatarFileName() == null));

            // When the user has no avatar file name, only the gender flag is logged here; the
            // image itself is handled by loadAvatar.
            if (CommonUtils.isStringEmpty(localUser.getUserAvatarFileName())) {
                Log.e(TAG, "----> u.isMan?" + localUser.isMan());
            }

            // 加载用户照片或语音心情的总数量
            loadPhotosAndVoicesCount();
        }
    }

    /**
     * A count of zero or less hides the badge instead of showing "0".
     */
    private void refreshPhotoCountShow(int count) {
        if (count > 0) {
            viewPhotosCount.setVisibility(View.VISIBLE);
            viewPhotosCount.setText(String.valueOf(count));
        } else {
            viewPhotosCount.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as the photo badge: a count of 1 or more shows it with the number, and anything
     * else hides it.
     */
    private void refreshPVoiceCount(int count) {
        if (count > 0) {
            viewPVoiceCount.setVisibility(View.VISIBLE);
            viewPVoiceCount.setText(String.valueOf(count));
        } else {
            viewPVoiceCount.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the cached avatar for this uid in a 120 by 120 view; nothing happens when no user is
     * loaded.
     */
    private void loadAvatar() {
        if (localUser != null) {
            new ShowUserAvatar(this, localUser.getUser_uid(), (ImageView) findViewById(R.id.main_more_settings_avatarView), false, 120, 120)
                    .showCahedAvatar();
        }
    }

    /**
     * 异步加载个人相册、语音心情（的数量）.
     */
    private void loadPhotosAndVoicesCount() {
        // Anonymous subclass whose two callbacks route each count to its own badge method. This
        // runs only when refreshDatas has already checked that localUser is not null.
        new ProfileHelper.QueryPhotosAndPVoiceCountAsyncTask(this, localUser.getUser_uid()) {
            @Override
            protected void onPostExecute_findPhotoCount(int count) {
                // 显示到数量显示
                refreshPhotoCountShow(count);
            }

            @Override
            protected void onPostExecute_findPVoiceCount(int count) {
                // 显示到数量显示
                refreshPVoiceCount(count);
            }
        }.execute();
    }

    /**
     * The sub-screens return their current item count under the extra "__current_count_".
     * Bundle.getInt gives 0 when the extra is missing, which then hides the badge.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK with extras updates a count; a cancelled sub-screen leaves the badge as
        // it was.
        if (requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS || requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    int currentCount = extras.getInt("__current_count_");

                    if (requestCode == RESULT_CODE_FOR_UPLOAD_PHOTOS) {
                        viewPhotosCount.setText(String.valueOf(currentCount));

                        refreshPhotoCountShow(currentCount);
                    } else if (requestCode == RESULT_CODE_FOR_UPLOAD_PVOICES) {
                        viewPVoiceCount.setText(String.valueOf(currentCount));

                        refreshPVoiceCount(currentCount);
                    }
                }
            }
        } else {
            // Any other request code belongs to the avatar change flow started through
            // profilePhotoWrapper.
            profilePhotoWrapper.onParantActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Always reports RESULT_OK to the caller, whether or not anything was edited.
     */
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

    /**
     * 异步处理用户各个信息的修改.
     */
    protected class DataAsyncTask extends DataLoadingAsyncTask<Object, Integer, DataFromServer> {
        /**
         * Both fields are filled in doInBackground and read in onPostExecuteImpl, so one instance
         * serves exactly one execute call.
         */
        private int sysActionConst = IS_CHANGE_BASE_INFO;
        private Object[] params = null;

        public DataAsyncTask() {
            // The submitting string is passed to the base task together with this activity as the
            // context.
            super(UserActivity.this, UserActivity.this.$$(R.string.general_submitting));
        }

        /**
         * Dispatches on params[0]; the casts depend on the parameter layouts built by the click
         * handlers. A code matching none of the four branches returns null.
         */
        protected DataFromServer doInBackground(Object... params) {
            // The whole array is kept so the result step can copy the submitted values into
            // localUser.
            this.params = params;
            this.sysActionConst = (Integer) params[0];
            if (this.sysActionConst == IS_CHANGE_PASSWORD) {
                return HttpRestHelper.submitUserPasswordModifiyToServer((String) params[1], (String) params[2], (String) params[3]);
            } else if (this.sysActionConst == IS_CHANGE_BASE_INFO) {
                return HttpRestHelper.submitUserBaseInfoModifiyToServer((String) params[1], (String) params[2], (String) params[3]);
            } else if (this.sysActionConst == IS_CHANGE_WHATSUP) {
                return HttpRestHelper.submitUserWhatsUpModifiyToServer((String) params[1], (String) params[2]);
            } else if (this.sysActionConst == IS_CHANGE_OTHERCAPTION) {
                return HttpRestHelper.submitUserOtherCaptionModifiyToServer((String) params[1], (String) params[2]);
            } else if (this.sysActionConst == IS_CHANGE_BASE_INFO) {
                DataFromServer dfs = new DataFromServer();
                dfs.setSuccess(false);
                return dfs;
            }
            return null;
        }

        /**
         * The result is read as a String code. "1" means success; any other value shows the
         * general error message unless an action branch below replaces it.
         */
        protected void onPostExecuteImpl(Object result) {
            String v_result = (String) result;
            boolean success = "1".equals(v_result);
            int msgResId = (success) ? R.string.user_info_update_success : R.string.general_error;
            // For a password change, "2" switches the message to the wrong-old-password text;
            // nothing local is updated because the password is not kept in localUser.
            if (this.sysActionConst == IS_CHANGE_PASSWORD) {
                if ("2".equals(v_result))
                    msgResId = R.string.user_info_update_user_psw_old_psw_false;
            } else if (this.sysActionConst == IS_CHANGE_BASE_INFO) {
                // On success the nickname and sex from params are written into localUser before
                // repainting, so the name row shows the new value.
                if (success) {
                    localUser.setNickname((String) this.params[1]);
                    localUser.setUser_sex((String) this.params[2]);
                    // 刷新相关界面
                    refreshDatas();
                } else {
                    // A failed nickname save shows the specific update-failure text instead of the
                    // general error.
                    msgResId = R.string.user_info_update_failure;
                }
            } else if (this.sysActionConst == IS_CHANGE_WHATSUP) {
                // What's-up and description failures keep the general error message, and localUser
                // is left unchanged.
                if (success) {
                    localUser.setWhatsUp((String) this.params[1]);
                    refreshDatas();
                }
            } else if (this.sysActionConst == IS_CHANGE_OTHERCAPTION) {
                if (success) {
                    localUser.setUserDesc((String) this.params[1]);
                    refreshDatas();
                }
            }
            // One toast is shown for every action, with the message chosen above.
            Toast.makeText(UserActivity.this, msgResId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 用来设置dialog的状态（是否允许关闭）。
     * <p>
     * 借助反射修改dialog的mShowing变量：设为false时点击按钮后对话框不会自动关闭，
     * 设为true时则允许其正常关闭。
     *
     * @param dialog
     * @param close  true表示允许关闭对话框
     */
    private void allowCloseDialog(DialogInterface dialog, boolean close) {
        // Looks up a field named mShowing on the direct superclass of the dialog's runtime class
        // and writes the boolean into it.
        Field field;
        try {
            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            // 设置mShowing值，欺骗android系统
            field.setAccessible(true);
            field.set(dialog, close);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so at most one kind of error
     * is shown per attempt.
     */
    private boolean checkPasswordValide(TextView oldPswView, TextView newPswView, TextView reNewPswView) {
        String oldPsw = String.valueOf(oldPswView.getText());
        String newPsw = String.valueOf(newPswView.getText());
        String reNewPsw = String.valueOf(reNewPswView.getText());

        if (CommonUtils.isStringEmpty(oldPsw)) {
            oldPswView.setError($$(R.string.user_info_update_user_psw_invalid_hint1));
            return false;
        }

        if (CommonUtils.isStringEmpty(newPsw)) {
            newPswView.setError($$(R.string.user_info_update_user_psw_invalid_hint2));
            return false;
        }

        if (CommonUtils.isStringEmpty(reNewPsw)) {
            reNewPswView.setError($$(R.string.user_info_update_user_psw_invalid_hint3));
            return false;
        }

        // Equality is checked before length, so mismatched entries report the mismatch even when
        // they are too short.
        if (!newPsw.equals(reNewPsw)) {
            newPswView.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
            reNewPswView.setError($$(R.string.user_info_update_user_psw_new_psw_not_equal));
            return false;
        }

        // Example: old "abc123" with new and repeat both "abc12" pass the empty and equality
        // checks, then fail here because the length is 5.
        if (newPsw.length() < 6) {
            newPswView.setError($$(R.string.user_info_update_user_psw_length));
            return false;
        }

        // A new password equal to the old one is rejected even when it meets the length rule.
        if (oldPsw.equals(newPsw)) {
            newPswView.setError($$(R.string.user_info_update_user_psw_old_equal_new));
            return false;
        }

        return true;
    }

    /**
     * Left empty because the screen is painted by refreshDatas from the in-memory user, not from a
     * base-class query result.
     */
    @Override
    protected void refreshToView(Object result) {

    }

    /**
     * Returns no data because setLoadDataOnCreate(false) in initViews turns off the automatic load
     * on create.
     */
    @Override
    protected DataFromServer queryData(String... p) {

        return null;
    }
}
