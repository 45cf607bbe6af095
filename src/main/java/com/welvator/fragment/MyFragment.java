/*
 * Shows the signed-in user's profile screen: an avatar, the company name and the nickname read
 * from Staticc, plus menu rows that are shown or hidden by the company's menu codes. Clicks open
 * other activities, a rename dialog or an avatar-change flow. The avatar flow is a chain of calls.
 * showBtns sets the URIs and the target file, and the camera or gallery result comes back through
 * onActivityResult to cutPhoto. The crop result goes to useImg, which copies the bytes into
 * fileCute and calls upload, and a successful upload calls commit to send the URL to the server
 * and rebind the image. imageUri, imageUriCuted, fileCute and imgUrl are written by earlier steps
 * and read by later ones, so the steps only work in that order.
 */
package com.welvator.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvator.activity.GuestActivity;
import com.welvator.activity.KaoqinActivityNew;
import com.welvator.activity.SetActivity;
import com.welvator.activity.WebActivity;
import com.welvator.activity.WuyeActivity;
import com.welvator.activity.XingzhengActivity;
import com.welvator.bean.Menu;
import com.welvator.bean.Normal_Result;
import com.welvator.net.GeneralGetTask;
import com.welvator.net.GeneralPostTask;
import com.welvator.net.NetConst;
import com.welvator.net.TaskCallBack;
import com.welvator.net.TaskCallBack_file;
import com.welvator.net.UploadFileTask;
import com.welvator.powergo.R;
import com.welvator.util.EE;
import com.welvator.util.FileService;
import com.bratetix.u.Logg;
import com.welvator.util.Staticc;
import com.bratetix.u.Toastt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class MyFragment extends BaseFragment implements OnClickListener {
    private ImageView portraitImg;

    public TextView companyName;

    private TextView userNameT;

    /**
     * Local file that receives the cropped avatar; set in showBtns, filled in useImg and sent by
     * upload.
     */
    private File fileCute;

    /**
     * The camera writes to URI_STRING and the crop activity writes to URI_STRING_CUTED;
     * FILE_NAME_CUTED names fileCute inside FileService.PATH_PIC.
     */
    private final String URI_STRING = "file:///sdcard/temp.jpg", URI_STRING_CUTED = "file:///sdcard/tempcuted.jpg",
            FILE_NAME_CUTED = "yunxiangCuted.png";
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to pick the
     * next step of the avatar flow.
     */
    private static final int GET_CUT_PIC = 1, GET_PHOTO = 2, CUT_PHOTO = 3;
    /**
     * Width and height in pixels of the square crop output, so the avatar is 120 by 120.
     */
    private int SIZE = 120;
    /**
     * imageUri is the crop source: it starts as the camera target and is replaced by the URI of a
     * gallery pick; imageUriCuted is the crop output that useImg reads.
     */
    private Uri imageUri, imageUriCuted;
    @SuppressLint("StaticFieldLeak")
    public static MyFragment instance;

    /**
     * Each LL row is paired with a V view, and showHide shows or hides each pair together.
     */
    private LinearLayout wodekaoqinLL, qiyexingzhengLL, wuyefuwuLL;
    private View wodekaoqinV, qiyexingzhengV, wuyefuwuV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static instance is assigned before inflation, so it points at this fragment even if
        // a later step in this method throws.
        instance = MyFragment.this;
        View v = inflater.inflate(R.layout.fragment_my, container, false);
        portraitImg = (ImageView) v.findViewById(R.id.my_portrait_Img);
        companyName = (TextView) v.findViewById(R.id.my_companyName_T);
        userNameT = (TextView) v.findViewById(R.id.my_userName_T);
        portraitImg.setOnClickListener(this);
        userNameT.setOnClickListener(this);
        wodekaoqinLL = (LinearLayout) v.findViewById(R.id.my_wodekaoqin_LL);
        wodekaoqinV = v.findViewById(R.id.my_wodekaoqin_V);
        wodekaoqinLL.setOnClickListener(this);
        qiyexingzhengLL = (LinearLayout) v.findViewById(R.id.my_qiyexingzheng_LL);
        qiyexingzhengV = v.findViewById(R.id.my_qiyexingzheng_V);
        qiyexingzhengLL.setOnClickListener(this);
        wuyefuwuLL = (LinearLayout) v.findViewById(R.id.my_wuyefuwu_LL);
        wuyefuwuV = v.findViewById(R.id.my_wuyefuwu_V);
        wuyefuwuLL.setOnClickListener(this);
        v.findViewById(R.id.my_fangkeshouquan_LL).setOnClickListener(this);
        v.findViewById(R.id.my_set_LL).setOnClickListener(this);

        // Staticc.account is read here without a null check, so it must already be set when this
        // view is created; TextUtils.isEmpty also treats a null Image as empty.
        if (!TextUtils.isEmpty(Staticc.account.Image)) {
            ImageOptions options = new ImageOptions.Builder().setCircular(true)
                    .setFailureDrawableId(R.drawable.touxiang_icon).build();
            Staticc.account.Image = Staticc.account.Image
                    .substring(Math.max(0, Staticc.account.Image.lastIndexOf("http")), Staticc.account.Image.length());
            x.image().bind(portraitImg, Staticc.account.Image, options);
        }
        if (Staticc.companyInfo != null)
            companyName.setText(Staticc.companyInfo.CompanyName);
        if (Staticc.account != null)
            userNameT.setText(Staticc.account.NikeyName);
        // showHide needs the row and view fields assigned above, so it must run after the
        // findViewById calls.
        showHide();
        tv_service_agreement = v.findViewById(R.id.tv_service_agreement);
        // setFlags replaces all paint flags, including anti-aliasing, so anti-aliasing is turned
        // back on in the next line.
        tv_service_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_service_agreement.getPaint().setAntiAlias(true);//抗锯齿
        tv_service_agreement.setOnClickListener(this);

        tv_private_agreement = v.findViewById(R.id.tv_private_agreement);
        tv_private_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_private_agreement.getPaint().setAntiAlias(true);//抗锯齿
        tv_private_agreement.setOnClickListener(this);
        return v;
    }

    /**
     * 显示（我的考勤、企业资料、物业服务）
     */
    public void showHide() {
        // Codes 101, 102 and 103 switch on the attendance, company-admin and property-service
        // rows; if companyInfo or its AppMenu is null, all three stay false and every row is
        // hidden, and duplicate codes only set the same flag again.
        boolean showD = false, showM = false, showE = false;
        if (Staticc.companyInfo != null && Staticc.companyInfo.AppMenu != null)
            for (Menu m : Staticc.companyInfo.AppMenu) {
                if ("101".equals(m.AppMenuCode)) {
                    showD = true;
                } else if ("102".equals(m.AppMenuCode)) {
                    showM = true;
                } else if ("103".equals(m.AppMenuCode)) {
                    showE = true;
                }
            }
        // GONE rather than INVISIBLE, so hidden rows take no space in the layout.
        wodekaoqinLL.setVisibility(showD ? View.VISIBLE : View.GONE);
        wodekaoqinV.setVisibility(showD ? View.VISIBLE : View.GONE);
        qiyexingzhengLL.setVisibility(showM ? View.VISIBLE : View.GONE);
        qiyexingzhengV.setVisibility(showM ? View.VISIBLE : View.GONE);
        wuyefuwuLL.setVisibility(showE ? View.VISIBLE : View.GONE);
        wuyefuwuV.setVisibility(showE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private TextView tv_service_agreement;
    private TextView tv_private_agreement;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The attendance, company-admin, property-service and guest rows each need
            // Staticc.companyInfo; without it a toast tells the user they belong to no company and
            // no activity starts.
            case R.id.my_wodekaoqin_LL:
                if (Staticc.companyInfo != null)
                    startActivity(new Intent(context, KaoqinActivityNew.class));
                else
                    Toastt.shortToast(context, "您还没有所属企业");
                break;
            case R.id.my_qiyexingzheng_LL:
                if (Staticc.companyInfo != null)
                    startActivity(new Intent(context, XingzhengActivity.class));
                else
                    Toastt.shortToast(context, "您还没有所属企业");
                break;
            case R.id.my_wuyefuwu_LL:
                if (Staticc.companyInfo != null)
                    startActivity(new Intent(context, WuyeActivity.class));
                else
                    Toastt.shortToast(context, "您还没有所属企业");
                break;
            case R.id.my_fangkeshouquan_LL:
                if (Staticc.companyInfo != null)
                    startActivity(new Intent(context, GuestActivity.class));
                else
                    Toastt.shortToast(context, "您还没有所属企业");
                break;
            case R.id.my_set_LL:
                startActivity(new Intent(context, SetActivity.class));
                break;
            // Tapping the avatar starts the photo flow, and tapping the nickname opens the rename
            // dialog.
            case R.id.my_portrait_Img:
                showBtns();
                break;
            case R.id.my_userName_T:
                showRenameAlert();
                break;
            case R.id.tv_service_agreement:
                // The intent variable declared in this case is reused by the next one, because all
                // cases of a switch share one scope.
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("KEY_WEB_TITLE", "服务协议");
                intent.putExtra("KEY_WEB_HIDESHARE", true);
                intent.putExtra("KEY_WEB_URL", "http://service.vendor.example/");
                startActivity(intent);
                break;
            case R.id.tv_private_agreement:
                intent = new Intent(context, WebActivity.class);
                intent.putExtra("KEY_WEB_TITLE", "隐私政策");
                intent.putExtra("KEY_WEB_HIDESHARE", true);
                intent.putExtra("KEY_WEB_URL", "http://privacy.vendor.example");
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////重命名
    private AlertDialog alertRename;
    /**
     * Widgets of the rename dialog; they are created once by showRenameAlert and kept for later
     * calls.
     */
    private EditText nameE;
    private TextView cancelT, okT;

    private void showRenameAlert() {
        // The dialog is built on the first call and reused; the name field is cleared before each
        // show, so old input never reappears.
        if (alertRename == null) {
            View v = inflater.inflate(R.layout.alert_rename, null);
            nameE = (EditText) v.findViewById(R.id.rename_name_E);
            cancelT = (TextView) v.findViewById(R.id.rename_cancel_T);
            okT = (TextView) v.findViewById(R.id.rename_ok_T);
            cancelT.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertRename.dismiss();
                }
            });
            okT.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name leaves the dialog open and shows a toast; only a non-empty
                    // name dismisses it and is sent to the server.
                    String name = nameE.getText().toString();
                    if (TextUtils.isEmpty(name)) {
                        Toastt.shortToast(context, "请输入用户名");
                    } else {
                        alertRename.dismiss();
                        saveName(name);
                    }
                }
            });
            alertRename = new AlertDialog.Builder(context).setView(v).create();
        }
        nameE.setText("");
        alertRename.show();
    }

    /**
     * Each saveName call replaces this field with a new callback, and onPost compares itself with
     * it, so the reply to an older request that arrives after a newer one is ignored.
     */
    private TaskCallBack saveNameCallback;
    private GeneralGetTask saveNameTask;

    private void saveName(final String name) {
        saveNameCallback = new TaskCallBack() {
            @Override
            public void onPre() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onPost(Object result, String msg) {
                // Nothing is updated when context is null.
                if (context == null)
                    return;
                if (saveNameCallback != this)
                    return;
                // A null result is dropped silently; Code "1" updates the cached account and the
                // label, and any other code shows the server's Message.
                if (result != null) {
                    Normal_Result r = (Normal_Result) result;
                    if ("1".equals(r.Code)) {
                        Staticc.account.NikeyName = name;
                        userNameT.setText(name);
                    } else
                        Toastt.shortToast(context, r.Message);
                }
            }
        };
        Bundle requestBundle = new Bundle();
        // The login ID is sent under the "Phone" key together with the new nickname.
        requestBundle.putString("Phone", Staticc.account.LoginID);
        requestBundle.putString("NikeyName", name);
        saveNameTask = new GeneralGetTask(null, null, context, requestBundle,
                NetConst.ServerIP, "/UserService/http/UpdUserNikeyName",
                Normal_Result.class, saveNameCallback);
        saveNameTask.execute();
    }

    @SuppressWarnings("deprecation")
    private void showBtns() {
        // The URIs are reset on each call, so a URI left in imageUri by an earlier gallery pick is
        // replaced by the camera path.
        imageUri = Uri.parse(URI_STRING);
        imageUriCuted = Uri.parse(URI_STRING_CUTED);
        // If any of the three targets is null, the flow stops with a log entry before the chooser
        // is shown.
        fileCute = FileService.getFile(FileService.PATH_PIC, FILE_NAME_CUTED);
        if (imageUri == null || imageUriCuted == null || fileCute == null) {
            Logg.e("portrait", "showBtns==null");
            return;
        }
        String[] items = new String[]{"拍照", "从手机相册选择"};
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the first item (take a photo) and index 1 the second (choose from the
                // album).
                switch (which) {
                    case 0:
                        getPhoto();
                        break;
                    case 1:
                        getCutPic();
                        break;
                }
            }
        });
        builder.show();
    }

    private void getCutPic() {
        // ACTION_PICK restricted to images; the chosen item comes back as data.getData() under
        // GET_CUT_PIC.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        startActivityForResult(intent, GET_CUT_PIC);
    }

    private void getPhoto() {
        // With EXTRA_OUTPUT set, the camera writes the full image to imageUri, which is why the
        // GET_PHOTO branch does not read the result intent.
        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(getImageByCamera, GET_PHOTO);
    }

    private void cutPhoto() {
        Logg.e("portrait", "path=" + imageUri.getPath());
        // Crops imageUri to a 1:1 square scaled to SIZE by SIZE; with return-data false the bitmap
        // is not put in the result intent, so useImg reads it from imageUriCuted instead.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(imageUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", SIZE);
        intent.putExtra("outputY", SIZE);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriCuted);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CUT_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logg.e("portrait", requestCode + "-" + resultCode);
        // Any result other than RESULT_OK, such as a cancel, ends the flow with nothing changed.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GET_CUT_PIC:
                    // A gallery pick replaces imageUri with the picked URI and then crops it; a
                    // null intent or URI is ignored.
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            imageUri = uri;
                            cutPhoto();
                        }
                    }
                    break;
                case GET_PHOTO:
                    cutPhoto();
                    break;
                case CUT_PHOTO:
                    useImg();
                    break;
                default:
                    break;
            }
        }
        // The superclass gets every result, including the codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the cropped image from imageUriCuted into fileCute in 1024-byte chunks, then uploads
     * fileCute; both streams are closed whatever happens, and an exception is passed to EE and
     * shown to the user as an error.
     */
    private void useImg() {
        // The guard checks imageUri, but the bytes are read from imageUriCuted, the crop output.
        if (imageUri != null) {
            try (InputStream inputStream = context.getContentResolver().openInputStream(imageUriCuted);
                 FileOutputStream fileOutputStream = new FileOutputStream(fileCute)) {//存储图片的路径
                byte[] buffer = new byte[1024];
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
                // upload starts only after the copy loop has read the whole stream, so fileCute
                // holds the entire crop when the task takes it.
                upload();
                inputStream.close();
                fileOutputStream.close();
            } catch (Exception e) {
                EE.e(e);
                showError(4);
            }
        }
    }

    private void uploadPic() {
        String url = "https://api.uploads.example/Handler/UploadFileHandler.ashx";
        RequestParams params = new RequestParams(url);
        params.setMultipart(true); // 有上传文件时使用multipart表单, 否则上传原始文件流.
        params.addBodyParameter("file", fileCute);

        SSLContext sslContext = getSSLContext(context);
        if (sslContext == null) {
            hidePopTip();
            Logg.e("my", "null == sslContext");
            return;
        }
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        params.setSslSocketFactory(sslSocketFactory);

        showPopTip(portraitImg, R.layout.poptip_pro, "正在上传", false);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String o) {
                hidePopTip();
                Logg.e("my", "onSuccess=" + o);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                hidePopTip();
                Logg.e("my", "onError=" + throwable.getMessage());
            }

            @Override
            public void onCancelled(CancelledException e) {
                hidePopTip();
                Logg.e("my", "onCancelled");
            }

            @Override
            public void onFinished() {
                hidePopTip();
                Logg.e("my", "onFinished");
            }
        });
    }

    /**
     * imgUrl is set by a successful upload and read by commit, which sends it to the server and
     * then trims it for display.
     */
    private String imgUrl;
    private TaskCallBack commitCallback;
    private GeneralPostTask postTask;

    /**
     * Sends fileCute as the "img" field; onPre shows the progress tip and onPost either hands off
     * to commit or reports an error.
     */
    private void upload() {
        Logg.e("portrait", "fileCute.path=" + fileCute.getAbsolutePath());
        UploadFileTask uploadTask = new UploadFileTask(null, "img", fileCute,
                "https://api.uploads.example/Handler/UploadFileHandler.ashx",
                new TaskCallBack_file() {
                    @Override
                    public void onPre() {
                        showPopTip(portraitImg, R.layout.poptip_pro, "正在上传", false);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onPost(String codeStr, String resultStr) {
                        hidePopTip();
                        Logg.e("portrait", "codeStr=" + codeStr + ",resultStr=" + resultStr);
                        // Status "200" with a body containing "http" stores the body as imgUrl and
                        // calls commit; 200 with another body is error 2, 200 with a null body is
                        // error 1, and any other status is error 3.
                        if ("200".equals(codeStr)) {
                            if (resultStr != null) {
                                if (resultStr.contains("http")) {
                                    imgUrl = resultStr;
                                    commit();
                                } else {
                                    hidePopTip();
                                    showError(2);
                                }
                            } else {
                                hidePopTip();
                                showError(1);
                            }
                        } else {
                            hidePopTip();
                            showError(3);
                        }
                    }
                });
        uploadTask.execute();
    }

    /**
     * The code only reaches the log: 1 for a null body, 2 for a body without a URL, 3 for a
     * non-200 status, 4 for a cropped image that could not be copied or sent; the user sees one
     * message for all of them.
     */
    private void showError(int code) {
        Logg.e("portrait", "showError.ii=" + code);
        Toastt.shortToast(context, "请检查网络并重试");
    }

    private void commit() {
        // A new callback replaces this field on each commit, so onPost can ignore replies meant
        // for an earlier callback.
        commitCallback = new TaskCallBack() {

            @Override
            public void onPre() {
                showPopTip(portraitImg, R.layout.poptip_pro, "正在提交", false);
            }

            @Override
            public void onCancel() {
                hidePopTip();
            }

            @Override
            public void onPost(Object result, String msg) {
                if (context == null)
                    return;
                // The reply is handled only while the progress tip is still showing; once the tip
                // has been hidden, the reply is dropped.
                if (popTip != null && popTip.isShowing()) {
                    if (commitCallback != this)
                        return;
                    hidePopTip();
                    if (result == null) {
                        // A null result replaces the progress tip with an error tip and also shows
                        // a toast.
                        showPopTip(portraitImg, R.layout.poptip_error, "网络错误", true);
                        Toastt.shortToast(context, "网络错误");
                    } else {
                        Normal_Result o = (Normal_Result) result;
                        if ("1".equals(o.Code)) {
                            Toastt.shortToast(context, "修改成功");
                            // The untrimmed URL goes into the cached account; the displayed copy
                            // is then cut at the last "http", and since commit only runs when the
                            // body contains "http", lastIndexOf is never -1 here.
                            Staticc.account.Image = imgUrl;
                            ImageOptions options = new ImageOptions.Builder().setCircular(true)
                                    .setFailureDrawableId(R.drawable.touxiang_icon).build();
                            imgUrl = imgUrl.substring(imgUrl.lastIndexOf("http"), imgUrl.length());
                            x.image().bind(portraitImg, imgUrl, options);
                        } else
                            Toastt.shortToast(context, o.Message);
                    }
                }
            }
        };
        Bundle requestBundle = new Bundle();
        // The login ID is sent under "Mobile" with the uploaded image URL under "Url".
        requestBundle.putString("Mobile", Staticc.account.LoginID);
        requestBundle.putString("Url", imgUrl);
        postTask = new GeneralPostTask(null, null, context, requestBundle,
                NetConst.ServerIP + "/UserService/http/AppUploadHeadImage", Normal_Result.class, commitCallback);
        postTask.execute();
    }

    private SSLContext s_sSLContext = null;

    /**
     * Builds a new TLS context on each call and stores it in s_sSLContext; if getInstance or init
     * throws, the stack trace is printed and null is returned.
     */
    private SSLContext getSSLContext(Context context) {
        try {
            s_sSLContext = SSLContext.getInstance("TLS");
            // null trust managers: the platform's default certificate validation is used
            s_sSLContext.init(null, null, new SecureRandom());

            return s_sSLContext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
