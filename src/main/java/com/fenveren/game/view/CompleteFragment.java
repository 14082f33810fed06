/*
 * Lists the apps whose downloads are finished, as the "complete" tab of the download screen,
 * reading the records from DownloadAppDb and showing each row with icon, name, size, install and
 * delete buttons. getInstance must run before the view is built, because the stored context is
 * used for the database, the row layouts and Glide. onCreateView loads the list and registers two
 * callbacks: DownloadApp reports a finished download and DownloadAppList reports the clear or
 * delete choice from its dialog. Both callbacks post to the handler, which swaps the adapter's
 * list and toggles the empty-state panel on the thread that built the fragment.
 */
package com.fenveren.game.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenveren.game.R;
import com.fenveren.game.bean.SaveAppBean;
import com.fenveren.game.db.DownloadAppDb;
import com.fenveren.game.listener.ClearListener;
import com.fenveren.game.listener.CompleteListener;
import com.fenveren.game.utils.DownloadApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one list reference shared by the fragment and its adapter; every reload replaces it with a
 * fresh result of getAllApp.
 */
public class CompleteFragment extends Fragment {

    private View view;
    private ArrayList<SaveAppBean> list;
    private CompleteAdapter adapter;
    private DownloadAppDb db;
    private Context context;

    private final int UPDATE = 1;
    private final int CLEAR = 2;
    private LinearLayout noCompleteDownload;
    private ImageView missonCompleteImage;
    private TextView missonCompleteText;

    /**
     * Stores the context for later use and returns this same fragment, so a caller can create and
     * configure it in one expression.
     */
    public Fragment getInstance(Context context) {
        this.context = context;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The empty-state panel is only forced visible here when the loaded list is empty; a
        // non-null, non-empty list leaves the layout's own visibility.
        view = inflater.inflate(R.layout.download_list, null);
        ListView listview = view.findViewById(R.id.download_list);
        noCompleteDownload = view.findViewById(R.id.no_download);
        missonCompleteImage = view.findViewById(R.id.mission_image);
        missonCompleteText = view.findViewById(R.id.mission_text);
        // Needs the context set by getInstance; without it the database lookup and every later
        // inflate lack a context.
        db = DownloadAppDb.getInstance(context);
        list = db.getAllApp();
        if (list != null) {
            if (list.size() == 0) {
                noCompleteDownload.setVisibility(View.VISIBLE);
                missonCompleteImage.setImageResource(R.drawable.nulldownload);
                missonCompleteText.setText("无下载完成");
            }
        }
        adapter = new CompleteAdapter();
        // The finished-download callback may arrive off the main thread, so it reloads the records
        // and hands the new list to the handler instead of touching views itself.
        DownloadApp.setCompleteCallBack(new CompleteListener() {
            @Override
            public void downloadFinish() {
                list = db.getAllApp();
                Message msg = Message.obtain();
                msg.what = UPDATE;
                msg.obj = list;
                handler.sendMessage(msg);
            }
        });
        // Registered through a static setter on DownloadAppList, so the fragment whose view was
        // built last receives the dialog's choice.
        DownloadAppList.setClearListener(new ClearListener() {
            @Override
            public void clear() {
                // Clear drops every record but leaves the downloaded files on storage.
                db.deleteAll(db.getWritableDatabase());
                handler.sendEmptyMessage(CLEAR);
            }

            @Override
            public void delete() {
                // Removes each recorded app's file from the external Download folder, then drops
                // all records.
                for (SaveAppBean bean : db.getAllApp()) {
                    deleteFile(new File(Environment.getExternalStorageDirectory() + "/Download", bean.packageName));
                }
                db.deleteAll(db.getWritableDatabase());
                handler.sendEmptyMessage(CLEAR);
            }
        });
        adapter.setData(list);
        listview.setAdapter(adapter);
        return view;
    }

    /**
     * Removes every regular file at or beneath the path, descending into subfolders; the folders
     * themselves are not removed. A null listing, as for an unreadable folder, ends the walk for
     * that folder.
     */
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                //递归
                deleteFile(files[i]);
            }
        } else {//文件
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Built when the fragment is constructed, so messages run on that thread's looper, the main
     * thread when created from DownloadAppList.changeFragment. Returning false lets the Handler's
     * own handleMessage run as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // After a clear the list is known to be empty, so the empty-state panel is shown
                // without checking the reloaded size.
                case CLEAR:
                    adapter.setData(db.getAllApp());
                    noCompleteDownload.setVisibility(View.VISIBLE);
                    missonCompleteImage.setImageResource(R.drawable.nulldownload);
                    missonCompleteText.setText("无下载完成");
                    adapter.notifyDataSetChanged();
                    break;
                case UPDATE:
                    // msg.obj carries the list read by the finished-download callback; an empty
                    // list shows the panel and a non-empty one hides it, for example one finished
                    // app hides it.
                    adapter.setData((ArrayList<SaveAppBean>) msg.obj);
                    if (((ArrayList<SaveAppBean>) msg.obj).size() == 0) {
                        noCompleteDownload.setVisibility(View.VISIBLE);
                        missonCompleteImage.setImageResource(R.drawable.nulldownload);
                        missonCompleteText.setText("无下载完成");
                    } else {
                        noCompleteDownload.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    /**
     * Keeps its own reference to the current record list, which each setData replaces;
     * notifyDataSetChanged must follow for the ListView to redraw.
     */
    private class CompleteAdapter extends BaseAdapter {

        private ArrayList<SaveAppBean> beanList;
        private List<View> viewList = new ArrayList<>();

        private void setData(ArrayList<SaveAppBean> list) {

            this.beanList = list;
        }

        /**
         * Treats a null list the same as an empty one, so the ListView shows no rows before any
         * data is set.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (beanList != null && beanList.size() > 0) {
                count = beanList.size();
            }
            return count;
        }

        @Override
        public Object getItem(int i) {

            // A null or empty list yields null; otherwise the index is passed straight to the
            // list.
            SaveAppBean bean = null;
            if (beanList != null && beanList.size() > 0) {
                bean = beanList.get(i);
            }
            return bean;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;
            View v;
            // The holder and click listeners are set up only when a row is first inflated.
            // Recycled rows take the holder back from the view tag; the listeners read the row's
            // position from its keyed tag when pressed.
            if (view == null) {
                holder = new ViewHolder();
                v = View.inflate(context, R.layout.complete_item, null);
                holder.icon = v.findViewById(R.id.icon_complete);
                holder.packageName = v.findViewById(R.id.packagename_complete);
                holder.size = v.findViewById(R.id.size_complete);
                holder.delete = v.findViewById(R.id.delete_complete);
                holder.install = v.findViewById(R.id.install_complete);
                holder.delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row's position now, as the last getView tagged it.
                        int i = (Integer) ((View) view.getParent()).getTag(R.id.download_list);
                        // Only the database record is removed here; the file in the Download
                        // folder is left in place.
                        db.deleteInfo(beanList.get(i).downrelid);
                        adapter.setData(db.getAllApp());
                        if (db.getAllApp().size() == 0) {
                            noCompleteDownload.setVisibility(View.VISIBLE);
                            missonCompleteImage.setImageResource(R.drawable.nulldownload);
                            missonCompleteText.setText("无下载完成");
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
                holder.install.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int i = (Integer) ((View) view.getParent()).getTag(R.id.download_list);
                        // Installs only when the record is still in the database and the file
                        // exists; otherwise the press does nothing.
                        if (db.getAPPIfExist(beanList.get(i).downrelid)) {
                            try {
                                File app = new File(Environment.getExternalStorageDirectory() + "/Download", beanList.get(i).packageName);
                                if (!app.exists()) {
                                    return;
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The context is the application context passed by
                                // DownloadAppList, and starting an activity from a non-activity
                                // context needs FLAG_ACTIVITY_NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // From API 24 the file is shared through a FileProvider content
                                // URI with a read grant. The authority must match a provider
                                // declared for the app, or getUriForFile throws and the catch
                                // swallows it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    Uri contentUri = FileProvider.getUriForFile(context, "com.fenveren.gamewechat.fileprovider", app);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                                } else {
                                    // Before API 24 a plain file URI pointing at the same path is
                                    // handed to the installer.
                                    intent.setDataAndType(Uri.parse("file://" + app.toString()), "application/vnd.android.package-archive");
                                }
                                context.startActivity(intent);
                            } catch (Exception e) {

                            }
                        }
                    }
                });
                v.setTag(holder);
            } else {
                v = view;
                holder = (ViewHolder) view.getTag();
            }

            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ic_launcher);//加载成功之前占位图
            Glide.with(context)
                    .load(beanList.get(i).icon)
                    .apply(options)
                    .into(holder.icon);
            // Shows the stored name without its last extension, for example "game.apk" becomes
            // "game".
            holder.packageName.setText(beanList.get(i).packageName.substring(0, beanList.get(i).packageName.lastIndexOf(".")));
            holder.size.setText(beanList.get(i).size);
            // Refreshed on every call, since a recycled row may now show a different position than
            // when it was inflated.
            v.setTag(R.id.download_list, i);
            viewList.add(v);
            return v;
        }

        class ViewHolder {

            ImageView icon;
            TextView packageName, size;
            ImageButton install, delete;

        }
    }
}
