/*
 * Checks the installed app's version against a server config and, when the server's version is
 * higher, shows an update prompt, downloads the APK under a progress dialog and launches the
 * installer. It also downloads other apps described by a server record: these are queued by
 * downrelid, show a progress notification, are recorded in a local database when finished, and
 * have their status reported back to the server. Network callbacks and download threads never
 * update views directly; they post message codes to mHandler, which changes the dialogs and
 * progress bar on its own looper. Fields such as count, length, progress, cancelUpdate, mSavePath,
 * state and map are shared between the worker threads, the handler and the click listeners. The
 * update path starts with updateVerion and the app-download path starts with getAppJsonFromServer.
 */
package com.fenveren.game.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenveren.game.R;
import com.fenveren.game.bean.SaveAppBean;
import com.fenveren.game.db.DownloadAppDb;
import com.fenveren.game.listener.CancelDownloadListener;
import com.fenveren.game.listener.CompleteListener;
import com.fenveren.game.listener.DownloadingListener;
import com.fenveren.game.view.DownloadAppList;
import com.fenveren.game.view.DownloadFragment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * One object drives both the self-update and the app-download paths through one set of progress
 * fields. The static state flag and the static listeners are shared by every instance.
 */
public class DownloadApp {
    private Dialog mDownloadDialog;
    /**
     * Message codes for mHandler, each matching one case in handleMessage. The self-update thread
     * posts CONNCET, READ_FILE_SIZE, ING, FINISH and FAILED. The app thread posts DOWNLOADING,
     * FINISH and FAILED. The config response posts DOWNLOAD_DIALOG, the app-info response posts
     * DOWNLOAD, and reportDownload posts ISPRE.
     */
    private final int DOWNLOAD_CONNCET = 1;
    private final int DOWNLOAD_READ_FILE_SIZE = 2;
    private final int DOWNLOAD_ING = 3;
    private final int DOWNLOAD_FINISH = 4;
    private final int DOWNLOAD_FAILED = 5;
    private final int DOWNLOAD_DIALOG = 6;
    private final int DOWNLOAD = 7;
    private final int DOWNLOADING = 8;
    private final int ISPRE = 9;
    /**
     * Static, so one listener serves all instances. Each stays null until setCallBack or
     * setCompleteCallBack is called, and every use checks for null first.
     */
    private static DownloadingListener mListener;
    private static CompleteListener mCListener;
    private Context context;
    /**
     * Maps a downrelid to the id returned by the downapkok report. reportDownload(false, ...)
     * looks the id up here to fill its "id" parameter.
     */
    private Map<String, String> appIds = new HashMap<>();
    private ProgressBar mProgress;
    private String mSavePath;
    /**
     * Percentage from 0 to 100, written by whichever download thread is running and read by the
     * handler to move mProgress.
     */
    private int progress;
    /**
     * Each download loop checks this after every chunk, so a cancel takes effect only after the
     * current chunk. DownloadApkUtilThread resets it to false when it starts.
     */
    private boolean cancelUpdate = false;
    /**
     * Bytes read so far and the HTTP content length. getContentLength returns -1 when the server
     * sends no length. The cancel paths reset count to 0, and the handler's DOWNLOAD_ING case
     * reads this field.
     */
    private int count, length;
    /**
     * Versions are compared as floats, so "1.10" parses to the same value as "1.1". For example,
     * with an installed "1.2" and a server "1.10", 1.2 > 1.1 and no prompt appears. The defaults
     * stay in place until a parse succeeds.
     */
    private float mNowVersion = 1.f, mSerVersion = 1.1f;
    private String mstrUpdateTitle, mstrUpdateInfo, mstrUpdateLog, mstrUpdateTime, mstrDownLoadUrl, mstrApkName, apkSize;
    /**
     * True when the server sends bMust == 1. The notice dialog is then skipped, and cancelling the
     * download exits the process.
     */
    private boolean mbMust = false;
    /**
     * One client serves both the config request and the app-info request. OkHttp runs its
     * callbacks on background threads, which is why they post to mHandler instead of touching
     * views.
     */
    private OkHttpClient client = new OkHttpClient();
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private Activity mActivity;
    private Application mApplication;

    /**
     * Assigned in showDownloadAppDialog. DownloadApkUtilThread uses notificationManager, so that
     * method must run before any app thread posts a notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;

    /**
     * Every progress update uses the same channel and notification id 1, so each notify replaces
     * the previous notification and one cancel removes it.
     */
    private static final String PUSH_CHANNEL_ID = "PUSH_NOTIFY_ID";

    private static final int PUSH_NOTIFICATION_ID = 1;
    private static final String PUSH_CHANNEL_NAME = "PUSH_NOTIFY_NAME";
    /**
     * Opens DownloadAppList when the progress notification is tapped. FLAG_UPDATE_CURRENT reuses
     * any existing PendingIntent with the same request code and updates its extras.
     */
    private PendingIntent mainPendingIntent;
    /**
     * Set by DownloadApkUtilThread.run to the thread that is executing. The DownloadFragment
     * cancel listener interrupts and reports through this reference.
     */
    private DownloadApkUtilThread running;
    /**
     * Queue of app downloads keyed by downrelid, holding the running bean and any waiting ones. It
     * is a ConcurrentHashMap because the UI thread and the worker thread both modify it. Putting
     * an existing downrelid replaces that entry.
     */
    private Map<String, SaveAppBean> map = new ConcurrentHashMap<>();
    private static final String BOUNDARY = UUID.randomUUID().toString().toLowerCase().replaceAll("-", "");   //边界标识   随机生成
    private static final String PREFIX = "--";
    private static final String LINE_END = "\r\n";

    /**
     * Read by the reportDownload thread when it builds its parameters, so each path sets it just
     * before calling reportDownload(false, ...).
     */
    private int downloadStatus = 1;//1正常，2取消
    private static final int NO_3 = 3;
    /**
     * RUNNING while an app download thread is active. The DOWNLOAD handler case reads it to choose
     * between starting a bean now and only queueing it.
     */
    public static STATE state = STATE.IDLE;

    public enum STATE {
        IDLE, RUNNING;
    }

    /**
     * mHandler is created during field initialisation with new Handler(callback), which binds to
     * the constructing thread's looper. The object must therefore be built on a thread that has a
     * looper, normally the main thread. The activity is used only for the imei lookup in
     * reportDownload.
     */
    public DownloadApp(final Context context, Activity activity, Application application) {
        this.context = context;
        this.mActivity = activity;
        this.mApplication = application;
    }

    /**
     * If the package lookup fails, mNowVersion keeps its default of 1.0. A versionName with more
     * than one dot, such as "1.2.3", makes Float.parseFloat throw NumberFormatException, which
     * this catch does not cover.
     */
    public void updateVerion() {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            mNowVersion = Float.parseFloat(pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Builds the config URL from manifest meta-data values read through Utils, then fetches it
        // asynchronously.
        String url = Utils.getMeta(context, "07073_API_URL") + "game_one_conf?game_id=" + Utils.getMetaData(context, "07073_GAMEID") + "&appid=" + Utils.getMetaData(context, "07073_APPID");
        getJsonFromServer(url);
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1, turning each chunk into a String
     * with the platform default charset. An empty stream yields "".
     */
    public static String inputStream2String(InputStream in) throws IOException {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    /**
     * The request is asynchronous and its failures are ignored, so a network error shows nothing.
     */
    private void getJsonFromServer(String url) {
        Request request = new Request.Builder().url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing key or a non-numeric Version throws inside the try, and the exception
                // is only printed, so no dialog is shown.
                String body = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(body);

                    mSerVersion = Float.parseFloat(jsonObject.getString("Version"));
                    mbMust = jsonObject.getInt("bMust") == 1;
                    mstrDownLoadUrl = jsonObject.getString("Url");
                    mstrApkName = jsonObject.getString("ApkName");
                    mstrUpdateTitle = "版本更新";
                    apkSize = jsonObject.getString("ApkSize");

                    mstrUpdateTime = jsonObject.getString("updateTime");
                    mstrUpdateLog = jsonObject.getString("updateLog");
                    // org.json returns the text "null" for a JSON null, and these checks blank it
                    // so the summary doesn't display the word.
                    if (TextUtils.equals("null", mstrUpdateLog)) {
                        mstrUpdateLog = "";
                    }
                    if (TextUtils.equals("null", mstrUpdateTime)) {
                        mstrUpdateTime = "";
                    }
                    mstrUpdateInfo = "版本号：" + mSerVersion + "\t\t" + "更新时间：" + mstrUpdateTime + "\n" + "更新内容：" + mstrUpdateLog;
                    // The comparison and the dialog run on the handler's thread, because views
                    // can't be touched from the OkHttp callback thread.
                    mHandler.sendEmptyMessage(DOWNLOAD_DIALOG);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fills the caller's bean from the response's "info" object, stores downrelid on it and posts
     * DOWNLOAD with the bean. If any field is missing, nothing is posted.
     */
    public void getAppJsonFromServer(final String downrelid, final SaveAppBean saveAppBean) {
        String url = Utils.getMeta(context, "07073_API_URL") + "downdata?downrelid=" + downrelid;
        Request request = new Request.Builder().url(url)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String body = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    JSONObject info = jsonObject.getJSONObject("info");
                    saveAppBean.title = info.getString("title");
                    saveAppBean.icon = info.getString("icon");
                    saveAppBean.size = info.getString("size");
                    saveAppBean.version = info.getString("version");
                    saveAppBean.downloadUrl = info.getString("down_url");
                    saveAppBean.packageName = info.getString("package_name");
                    saveAppBean.remark = info.getString("remark");
                    saveAppBean.downrelid = downrelid;

                    Message msg = Message.obtain();
                    msg.what = DOWNLOAD;
                    msg.obj = saveAppBean;
                    mHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Shows the optional-update prompt. Its heading is placed at 19% and 23% of the screen size,
     * the message area is 70 density units tall, and the window is 80% by 55% of the screen. The
     * dialog can't be dismissed by back or by tapping outside.
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.download_new_dialog, null);
        Button install_immediately = view.findViewById(R.id.install_immediately);
        Button install_cancel = view.findViewById(R.id.install_cancel);
        TextView find_new_textView = view.findViewById(R.id.find_new);
        TextView install_message = view.findViewById(R.id.install_message);
        ScrollView install_detail_scrollView = view.findViewById(R.id.sv_install_message);
        TextView install_detail = view.findViewById(R.id.install_detail);
        TextView install_detail_size = view.findViewById(R.id.install_detail_size);
        install_detail.setVisibility(View.GONE);
        install_detail_size.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin_left = (int) (Utils.getScreenWidth(context) * 0.19);
        int margin_top = (int) (Utils.getScreenHeight(context) * 0.23);
        layoutParams.setMargins(margin_left, margin_top, 0, 0);
        SpannableString spannableString = new SpannableString("发现新版本");
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(Utils.getFontSize(35, context));
        // The span runs from index 0 to 5, the whole five-character heading. If the text gets
        // shorter than the end index, setSpan throws.
        spannableString.setSpan(absoluteSizeSpan, 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        find_new_textView.setText(spannableString);
        find_new_textView.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams scrollParams = install_detail_scrollView.getLayoutParams();
        scrollParams.height = (int) (Utils.getDensity(context) * 70);
        SpannableString infoString = new SpannableString(mstrUpdateInfo);
        AbsoluteSizeSpan infoSizeSpan = new AbsoluteSizeSpan(Utils.getFontSize(20, context));
        // Relies on onResponse having set mstrUpdateInfo before it posted DOWNLOAD_DIALOG. new
        // SpannableString(null) would throw.
        infoString.setSpan(infoSizeSpan, 0, mstrUpdateInfo.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        install_message.setText(infoString);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();
        // Called after show(), so the inflated layout replaces the AlertDialog's own content. The
        // window size is then set from screen-size fractions.
        dialog.getWindow().setContentView(view);
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = (int) (Utils.getScreenWidth(context) * 0.8);
        attributes.height = (int) (Utils.getScreenHeight(context) * 0.55);
        dialog.getWindow().setAttributes(attributes);

        // Choosing to install leads into the progress dialog, which starts the download.
        // Cancelling only closes the prompt, since this path is used only for non-mandatory
        // updates.
        install_immediately.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showDownloadDialog();
            }
        });
        install_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Shows the progress dialog and stores mDownloadDialog and mProgress for the handler to
     * update, then starts the download.
     */
    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.download_new_progress, null);
        TextView install_cancel = view.findViewById(R.id.install_progress_cancel);
        TextView install_progress_message = view.findViewById(R.id.install_progress_message);
        TextView find_new_textView = view.findViewById(R.id.find_new_progress);
        ScrollView progress_scrollView = view.findViewById(R.id.sv_install_progress_message);
        TextView progress_detail = view.findViewById(R.id.install_progress_detail);
        TextView progress_detail_size = view.findViewById(R.id.install_progress_size);
        progress_detail.setVisibility(View.GONE);
        progress_detail_size.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin_left = (int) (Utils.getScreenWidth(context) * 0.19);
        int margin_top = (int) (Utils.getScreenHeight(context) * 0.23);
        layoutParams.setMargins(margin_left, margin_top, 0, 0);
        SpannableString spannableString = new SpannableString("发现新版本");
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(Utils.getFontSize(35, context));
        spannableString.setSpan(absoluteSizeSpan, 0, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        find_new_textView.setText(spannableString);
        find_new_textView.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams scrollParams = progress_scrollView.getLayoutParams();
        scrollParams.height = (int) (Utils.getDensity(context) * 70);
        SpannableString infoString = new SpannableString(mstrUpdateInfo);
        AbsoluteSizeSpan infoSizeSpan = new AbsoluteSizeSpan(Utils.getFontSize(20, context));
        infoString.setSpan(infoSizeSpan, 0, mstrUpdateInfo.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        install_progress_message.setText(infoString);
        mProgress = view.findViewById(R.id.download_new_progress);
        builder.setCancelable(false);
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        mDownloadDialog.getWindow().setContentView(view);
        WindowManager.LayoutParams attributes = mDownloadDialog.getWindow().getAttributes();
        attributes.width = (int) (Utils.getScreenWidth(context) * 0.8);
        attributes.height = (int) (Utils.getScreenHeight(context) * 0.55);
        mDownloadDialog.getWindow().setAttributes(attributes);
        // Runs after mDownloadDialog is assigned, because the thread's first message makes the
        // handler call setTitle on it.
        downloadApk();
        install_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The thread stops once the current chunk is written. For a mandatory update,
                // cancelling ends the process instead of leaving an outdated app running.
                cancelUpdate = true;
                mDownloadDialog.dismiss();
                if (mbMust) {
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Prepares the notification channel and tap intent, shows the app download dialog, and starts
     * a DownloadApkUtilThread for the bean. It then registers the fragment cancel listener and
     * marks state RUNNING.
     */
    private void showDownloadAppDialog(final SaveAppBean bean) {

        builder = new NotificationCompat.Builder(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = null;
        notificationBuilder = null;


        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 创建NotificationChannel
            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(
                    PUSH_CHANNEL_ID,  // 通道ID
                    PUSH_CHANNEL_NAME,// 通道名称
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent mainIntent = new Intent(context, DownloadAppList.class);
        mainPendingIntent = PendingIntent.getActivity(context, PUSH_NOTIFICATION_ID, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.download_dialog, null);
        mProgress = view.findViewById(R.id.download_progress);
        TextView cancel = view.findViewById(R.id.cancel);
        TextView background = view.findViewById(R.id.background);
        builder.setCancelable(false);
        mDownloadDialog = builder.create();
        mDownloadDialog.show();
        mDownloadDialog.getWindow().setContentView(view);
        // The thread itself also sets running and state when it starts, so cancels that arrive
        // afterwards find it through running.
        final DownloadApkUtilThread thread = new DownloadApkUtilThread(bean);
        thread.start();
        // This listener acts on running, the thread currently downloading, and reports with that
        // thread's bean rather than the bean captured by this dialog.
        DownloadFragment.setOnCancelListener(new CancelDownloadListener() {
            @Override
            public void cancel() {
                cancelUpdate = true;
                state = STATE.IDLE;
                if (mDownloadDialog.isShowing()) {
                    mDownloadDialog.dismiss();
                }
                notificationManager.cancel(PUSH_NOTIFICATION_ID);
                if (running.isAlive()) {
                    running.interrupt();
                }
                downloadStatus = 2;
                // downloadStatus was set to 2 just above, so this posts a cancelled status to
                // downapkstatus with the id held in appIds.
                reportDownload(false, running.bean.downrelid, running.bean.uid);
                count = 0;
            }
        });
        bean.thread = thread;
        state = STATE.RUNNING;
        // Interrupting goes through DownloadApkUtilThread.interrupt, which removes the bean from
        // map before setting the flag.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelUpdate = true;
                mDownloadDialog.dismiss();
                state = STATE.IDLE;
                thread.interrupt();
                notificationManager.cancel(PUSH_NOTIFICATION_ID);
                downloadStatus = 2;
                reportDownload(false, bean.downrelid, bean.uid);
                count = 0;
            }
        });

        // Only hides the dialog. The thread keeps downloading and the progress notification keeps
        // updating.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDownloadDialog.dismiss();
            }
        });
    }

    private void downloadApk() {
        new DownloadApkThread().start();
    }

    /**
     * Downloads the self-update APK. If external storage isn't mounted, nothing is posted and the
     * dialog stays as it is. It posts connection and size stages, then one DOWNLOAD_ING per 1 KB
     * chunk, and finally DOWNLOAD_FINISH with no obj, so the handler installs mstrApkName.
     */
    private class DownloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    mSavePath = sdpath + "Download";
                    String apkUrl = mstrDownLoadUrl;
                    mHandler.sendEmptyMessage(DOWNLOAD_CONNCET);
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    mHandler.sendEmptyMessage(DOWNLOAD_READ_FILE_SIZE);
                    length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        // mkdir creates only the last directory level.
                        file.mkdir();
                    }
                    // Rejects a server-supplied name that would land outside the Download
                    // directory, such as "../x.apk".
                    File apkFile = resolveApkFile(mSavePath, mstrApkName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int ch = 0;
                    byte[] buf = new byte[1024];
                    do {
                        ch = is.read(buf);
                        count += ch;
                        // The division is done in float before scaling. For example, count 512000
                        // of length 1024000 gives 0.5 * 100 = 50.
                        progress = (int) ((float) count / length * 100);
                        mHandler.sendEmptyMessage(DOWNLOAD_ING);
                        // read returns -1 at end of stream, so the finish message is posted and
                        // the loop ends before that read is written.
                        if (ch <= 0) {
                            mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                            break;
                        }
                        fos.write(buf, 0, ch);
                    } while (!cancelUpdate);
                    fos.close();
                    is.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
            }
        }
    }

    /**
     * Canonicalises both paths and accepts the file only if the target's path starts with the base
     * path plus a separator. "a.apk" passes, while "../a.apk" or an absolute path elsewhere throws
     * IOException.
     */
    private static File resolveApkFile(String dir, String name) throws IOException {
        File base = new File(dir).getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Invalid apk name: " + name);
        }
        return target;
    }

    private void installApk(String apkName) {
        File apkfile = null;
        try {
            apkfile = resolveApkFile(mSavePath, apkName);
            if (!apkfile.exists()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0及以上
                Uri apkUri =
                        FileProvider.getUriForFile(context, "com.fenveren.gamewechat.fileprovider", apkfile);//在AndroidManifest中的android:authorities值
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Every UI change requested by the network and download threads happens here. Returning false
     * lets Handler.handleMessage run as well; its default does nothing.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case DOWNLOAD_CONNCET:
                    mDownloadDialog.setTitle("正在连接下载服务");
                    break;

                case DOWNLOAD_READ_FILE_SIZE:
                    mDownloadDialog.setTitle("正在读取文件大小");
                    break;

                case DOWNLOAD_ING:
                    // Shows one decimal place. For example, count 1536 of length 4096 gives 37.5%.
                    // This uses the count field, which the app thread doesn't update because it
                    // keeps its own local count.
                    String str = "已更新：" + new DecimalFormat("##0.0").format((float) count / length * 100) + "%";
                    mDownloadDialog.setTitle(str);
                    mProgress.setProgress(progress);
                    break;

                case DOWNLOAD_FINISH:
                    mDownloadDialog.dismiss();
                    // An app download passes its packageName, which is also the name its file was
                    // saved under. The self-update thread passes no obj, so mstrApkName is used.
                    installApk(message.obj != null ? (String) message.obj : mstrApkName);
                    break;

                case DOWNLOAD_FAILED:
                    mDownloadDialog.setTitle("下载失败");
                    break;
                case DOWNLOAD_DIALOG:
                    // The prompt appears only when the server version is strictly greater. A
                    // mandatory update skips the notice and goes straight to the progress dialog.
                    if (mSerVersion > mNowVersion) {
                        if (mbMust) {
                            showDownloadDialog();
                        } else {
                            showNoticeDialog();
                        }
                    }
                    break;
                case DOWNLOADING://下载进行中
                    mProgress.setProgress(progress);
                    break;
                case DOWNLOAD:
                    // When NetworkUtil.getNetWorkStates returns 0, a confirmation dialog showing
                    // the bean's size is shown before anything starts. Otherwise the same
                    // idle-or-queue choice is made directly.
                    if (NetworkUtil.getNetWorkStates(context) == 0) {
                        final SaveAppBean bean = (SaveAppBean) message.obj;
                        View view = LayoutInflater.from(context).inflate(R.layout.netmobile_dialog, null);
                        TextView message_textview = view.findViewById(R.id.netmobile_message);
                        TextView cancel = view.findViewById(R.id.netmobile_cancel);
                        TextView continue_textview = view.findViewById(R.id.netmobile_continue);
                        message_textview.setText("检测到当前为移动网络，继续下载将消耗" + ((SaveAppBean) message.obj).size);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setCancelable(false);
                        final Dialog dialog = builder.create();
                        dialog.show();
                        dialog.getWindow().setContentView(view);
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        continue_textview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // When idle, the download starts at once with its dialog.
                                // Otherwise a thread is created but not started; the running
                                // thread starts a queued thread from map when it finishes.
                                if (state == STATE.IDLE) {
                                    dialog.dismiss();
                                    showDownloadAppDialog(bean);
                                    addToMap(bean);
                                } else {
                                    dialog.dismiss();
                                    Toast.makeText(context, "已添加至正在下载", Toast.LENGTH_SHORT).show();
                                    DownloadApkUtilThread thread = new DownloadApkUtilThread(bean);
                                    bean.thread = thread;
                                    addToMap(bean);
                                }
                            }
                        });
                    } else {
                        if (state == STATE.IDLE) {
                            showDownloadAppDialog((SaveAppBean) message.obj);
                            addToMap((SaveAppBean) message.obj);
                        } else {
                            Toast.makeText(context, "已添加至正在下载", Toast.LENGTH_SHORT).show();
                            DownloadApkUtilThread thread = new DownloadApkUtilThread((SaveAppBean) message.obj);
                            ((SaveAppBean) message.obj).thread = thread;
                            addToMap((SaveAppBean) message.obj);
                        }
                    }

                    break;
                case ISPRE:
                    // Stores the id returned by downapkok under its downrelid, so a later status
                    // report can send it.
                    appIds.put(message.getData().getString("downrelid"), (String) message.obj);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Replaces any entry with the same downrelid and passes the map itself to the listener. The
     * app thread calls this after every chunk, so the listener can be called from a worker thread.
     */
    public void addToMap(SaveAppBean bean) {
        map.put(bean.downrelid, bean);
        if (mListener != null) {
            mListener.updateMap(map);
        }
    }

    /**
     * Runs on its own thread and POSTs a form-encoded body. With ispre it calls downapkok, and an
     * errno of "100" posts the returned info.id as ISPRE. Otherwise it calls downapkstatus with
     * the id from appIds and downloadStatus. If appIds has no entry for downrelid,
     * URLEncoder.encode receives null and throws, the catch absorbs it, and nothing is sent.
     */
    public void reportDownload(final boolean ispre, final String downrelid, final String uid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String target;
                    Map<String, String> params = new HashMap<>();
                    if (ispre) {
                        target = Utils.getMeta(context, "07073_API_URL") + "downapkok";
                        params.put("downrelid", downrelid);
                        // An empty or null uid is sent as "0".
                        params.put("uid", TextUtils.isEmpty(uid) ? "0" : uid);
                    } else {
                        target = Utils.getMeta(context, "07073_API_URL") + "downapkstatus";
                        params.put("id", appIds.get(downrelid));
                        params.put("status", downloadStatus + "");
                    }

                    URL url = new URL(target); // 把字符串转换为URL请求地址
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();// 打开连接
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestProperty("imei", Utils.getImei(context, mActivity));

                    StringBuilder stringBuilder = new StringBuilder();
                    int pos = 0;
                    // Joins entries as key=value&key=value in HashMap order. Values are
                    // URL-encoded as UTF-8 and keys are not.
                    for (String key : params.keySet()) {
                        if (pos > 0) {
                            stringBuilder.append("&");
                        }
                        stringBuilder.append(String.format("%s=%s", key, URLEncoder.encode(params.get(key), "utf-8")));
                        pos++;
                    }

                    byte[] data = stringBuilder.toString().getBytes();
                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    os.write(data);
                    os.flush();
                    os.close();

                    // getOutputStream has already opened the connection. The request is actually
                    // completed when getResponseCode reads the reply.
                    connection.connect();// 连接会话
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) { // 判断HTTP状态码
                        InputStream in = connection.getInputStream();
                        // Reads the whole reply into memory through a 512 KB buffer before parsing
                        // it as JSON.
                        byte[] buffer = new byte[524288];
                        int intRead = 0;
                        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                        while ((intRead = in.read(buffer)) > -1) {
                            outstream.write(buffer, 0, intRead);
                        }
                        in.close();
                        JSONObject jsonObject = new JSONObject(outstream.toString());
                        // getString returns a number as text, so both 100 and "100" in the reply
                        // match.
                        if (TextUtils.equals("100", jsonObject.getString("errno"))) {
                            if (ispre) {
                                JSONObject object = jsonObject.getJSONObject("info");
                                String id = object.getString("id");
                                Message message = Message.obtain();
                                message.obj = id;
                                message.getData().putString("downrelid", downrelid);
                                message.what = ISPRE;
                                mHandler.sendMessage(message);
                            }
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {

                }
            }
        }).start();
    }

    private static void writeParams(Map<String, String> map, OutputStream outStream) throws Exception {
        try {
            StringBuilder sp = new StringBuilder();
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    sp.append(PREFIX);
                    sp.append(BOUNDARY);
                    sp.append(LINE_END);
                    sp.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append(LINE_END);
                    sp.append("Content-Type: text/plain; charset=utf-8").append(LINE_END);
                    sp.append("Content-Transfer-Encoding: 8bit").append(LINE_END);
                    sp.append(LINE_END);
                    sp.append(entry.getValue()).append(LINE_END);
                }

                outStream.write(sp.toString().getBytes());
                outStream.flush();
                System.out.println("请求参数部分:\n" + sp.toString());
            } else {
                System.out.println("请求参数部分:\n" + "空");
            }

        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Downloads one bean's APK to Download/<packageName> and publishes progress to the bean, the
     * map, the listener and the notification. On completion it records the app in the database,
     * reports the status and starts another queued thread. Queued threads are created ahead of
     * time and started here, and a Thread can be started only once.
     */
    private class DownloadApkUtilThread extends Thread {

        private SaveAppBean bean;

        public DownloadApkUtilThread(SaveAppBean mBean) {
            bean = mBean;
        }

        /**
         * Removes the bean from the queue before setting the interrupt flag, so the download is
         * dropped even if this thread was never started. A blocking read doesn't react to the
         * flag; it is seen only between chunks.
         */
        @Override
        public void interrupt() {
            map.remove(bean.downrelid);
            super.interrupt();
        }

        @Override
        public void run() {
            try {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Clears any earlier cancel so it doesn't stop this download at once, and
                    // registers this thread as running for the fragment cancel listener.
                    cancelUpdate = false;
                    running = this;
                    state = STATE.RUNNING;
                    // The local count shadows the field, so progress here comes from this thread's
                    // own byte total.
                    int count = 0;
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    mSavePath = sdpath + "Download";
                    String apkUrl = bean.downloadUrl;
                    URL url = new URL(apkUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    length = conn.getContentLength();
                    InputStream is = conn.getInputStream();
                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // The file is named after packageName, and the same name reaches installApk
                    // through DOWNLOAD_FINISH.
                    File apkFile = resolveApkFile(mSavePath, bean.packageName);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int ch = 0;
                    byte[] buf = new byte[1024];

                    do {
                        ch = is.read(buf);
                        count += ch;
                        progress = (int) ((float) count / length * 100);
                        mHandler.sendEmptyMessage(DOWNLOADING);
                        if (ch <= 0) {
                            // The completion order is: install request, database insert if the app
                            // isn't already recorded, complete callback only when the insert
                            // succeeded, then idle state. After that come removal from the queue,
                            // listener update, notification removal, a status report with status
                            // 1, and the start of any waiting thread.
                            mHandler.obtainMessage(DOWNLOAD_FINISH, bean.packageName).sendToTarget();
                            DownloadAppDb downloadAppDb = DownloadAppDb.getInstance(context);
                            if (!downloadAppDb.getAPPIfExist(bean.downrelid)) {
                                boolean success = downloadAppDb.insertApp(bean);
                                if (success) {
                                    if (mCListener != null) {
                                        mCListener.downloadFinish();
                                    }
                                }
                            }
                            state = STATE.IDLE;
                            map.remove(bean.downrelid);
                            if (mListener != null) {
                                mListener.updateMap(map);
                            }
                            notificationManager.cancel(PUSH_NOTIFICATION_ID);
                            downloadStatus = 1;
                            reportDownload(false, bean.downrelid, bean.uid);
                            if (!map.isEmpty()) {
                                // The next download is whichever entry the map's iterator returns
                                // first, and a ConcurrentHashMap doesn't keep insertion order. The
                                // started thread sets state back to RUNNING itself.
                                map.values().iterator().next().thread.start();
                            }
                            break;
                        }
                        // Checked before writing, so an interrupted thread doesn't save the chunk
                        // it has just read.
                        if (isInterrupted()) {
                            break;
                        }
                        fos.write(buf, 0, ch);
                        bean.progress = progress;
                        addToMap(bean);
                        // From API 26 a notification needs the channel id, so the platform builder
                        // is used there. Older versions use the compat builder and mark the
                        // notification ongoing.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            notification = new Notification.Builder(context)
                                    .setChannelId(PUSH_CHANNEL_ID)
                                    .setProgress(100, progress, false)
                                    .setContentTitle("正在下载")
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentIntent(mainPendingIntent)
                                    .build();
                        } else {
                            notificationBuilder = new NotificationCompat.Builder(context);
                            notificationBuilder.setProgress(100, progress, false)
                                    .setContentTitle("正在下载")
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentIntent(mainPendingIntent)
                                    .setOngoing(true);
                            notification = notificationBuilder.build();
                        }
                        notificationManager.notify(PUSH_NOTIFICATION_ID, notification);
                    } while (!cancelUpdate && !isInterrupted());
                    // Reached after a cancel, an interrupt or completion. Removing a key that is
                    // already gone has no effect.
                    map.remove(bean.downrelid);
                    fos.close();
                    is.close();

                }
            } catch (MalformedURLException e) {
                // Failures retitle the shared dialog and reset state to IDLE, so the next request
                // starts at once instead of queueing.
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                state = STATE.IDLE;
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
                state = STATE.IDLE;
            }
        }
    }

    /**
     * Static, so the latest listener replaces the previous one for every instance.
     */
    public static void setCallBack(DownloadingListener listener) {
        mListener = listener;
    }

    public static void setCompleteCallBack(CompleteListener listener) {
        mCListener = listener;
    }
}
