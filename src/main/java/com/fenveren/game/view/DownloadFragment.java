/*
 * Shows the app's download queue as a list, with an empty-state placeholder and a cancel button on
 * each row. Download progress arrives through the DownloadingListener registered in onCreateView,
 * whose map is copied into a list and passed through the handler, which gives it to the adapter
 * and redraws. Pressing a row's cancel button removes that entry from the adapter's list. If the
 * cancelled entry was running, it notifies the static cancel listener and starts the next entry's
 * thread. getInstance must supply a Context before rows are drawn, because getView uses it for
 * inflation and Glide.
 */
package com.fenveren.game.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.fenveren.game.listener.CancelDownloadListener;
import com.fenveren.game.listener.DownloadingListener;
import com.fenveren.game.utils.DownloadApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadFragment extends Fragment {
    private View view;
    private Context context;
    /**
     * Static, so one listener serves every instance. The cancel path calls it without a null check
     * when a running row is cancelled, so setOnCancelListener must be called before that.
     */
    private static CancelDownloadListener mListener;
    /**
     * Message codes for the handler: UPDATEMAP comes from the download callback and the delayed
     * task after a cancel; STOPDOWNLOAD is sent right after a row is removed.
     */
    private final int UPDATEMAP = 1;
    private final int STOPDOWNLOAD = 2;
    private ArrayList<SaveAppBean> beanList;
    private DownloadAdapter adapter;
    private LinearLayout noDownload;
    private ImageView missonImage;
    private TextView missonText;
    /**
     * False for one second after a cancel press. Meanwhile UPDATEMAP messages still swap in the
     * new data but skip notifyDataSetChanged, so progress updates do not redraw the list during
     * that second.
     */
    private boolean isClick = true;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case UPDATEMAP:
                    // The adapter and beanList end up holding the same list object, and the cancel
                    // path later removes entries from it.
                    adapter.setData((ArrayList<SaveAppBean>) message.obj);
                    beanList = (ArrayList<SaveAppBean>) message.obj;
                    if (beanList.size() == 0) {
                        noDownload.setVisibility(View.VISIBLE);
                        missonImage.setImageResource(R.drawable.nodownload);
                        missonText.setText("暂无下载任务");
                    } else {
                        noDownload.setVisibility(View.GONE);
                    }
                    if(isClick){
                        adapter.notifyDataSetChanged();
                    }

                    break;
                // Same empty-state toggle as UPDATEMAP, but it always redraws and ignores isClick,
                // so the removed row disappears at once.
                case STOPDOWNLOAD:
                    adapter.setData((ArrayList<SaveAppBean>) message.obj);
                    if (((ArrayList<SaveAppBean>) message.obj).size() == 0) {
                        noDownload.setVisibility(View.VISIBLE);
                        missonImage.setImageResource(R.drawable.nodownload);
                        missonText.setText("暂无下载任务");
                    } else {
                        noDownload.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });
    /**
     * Stores the context that getView needs for View.inflate and Glide, then returns this fragment
     * for chaining.
     */
    public Fragment getInstance(Context context) {
        this.context = context;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.download_list, null);
        ListView listView = view.findViewById(R.id.download_list);
        noDownload = view.findViewById(R.id.no_download);
        missonImage = view.findViewById(R.id.mission_image);
        missonText = view.findViewById(R.id.mission_text);
        // A null beanList (no callback yet) and an empty one both show the "no tasks" placeholder.
        // A non-empty list leaves the placeholder as the layout defines it until the handler sets
        // it.
        if (beanList != null && beanList.size() == 0) {
            noDownload.setVisibility(View.VISIBLE);
            missonImage.setImageResource(R.drawable.nodownload);
            missonText.setText("暂无下载任务");
        } else if (beanList == null) {
            noDownload.setVisibility(View.VISIBLE);
            missonImage.setImageResource(R.drawable.nodownload);
            missonText.setText("暂无下载任务");
        }
        adapter = new DownloadAdapter();
        // Each updateMap call builds a new list from the map's values, so every message carries
        // its own snapshot. Sending it through the handler moves the adapter update onto the
        // handler's looper thread.
        DownloadApp.setCallBack(new DownloadingListener() {
            @Override
            public void updateMap(Map<String, SaveAppBean> map) {
                beanList = new ArrayList<>(map.values());
                Message msg = Message.obtain();
                msg.obj = beanList;
                msg.what = UPDATEMAP;
                handler.sendMessage(msg);
            }
        });
        listView.setAdapter(adapter);
        return view;
    }

    private class DownloadAdapter extends BaseAdapter {
        private ArrayList<SaveAppBean> data;
        private List<View> viewList = new ArrayList<>();

        private void setData(ArrayList<SaveAppBean> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            // The ternary yields data.size() either way; 0 comes only from the unset case.
            if (data != null) {
                return data.size() > 0 ? data.size() : 0;
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            if (data != null) {
                // Returns null when no data is set or the list is empty; otherwise i must be a
                // valid index.
                return data.size() > 0 ? data.get(i) : null;
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        class ViewHolder {
            ImageView icon;
            TextView packageName;
            ImageButton cancel;
            HorizontalProgressBarWithNumber progress;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = View.inflate(context, R.layout.downloading_item, null);
                holder.icon = view.findViewById(R.id.icon_download);
                holder.packageName = view.findViewById(R.id.packagename_download);
                holder.cancel = view.findViewById(R.id.cancel_downloading);
                holder.progress = view.findViewById(R.id.progress_download);
                // The listener is attached only when a row is first inflated, and rows are
                // recycled. So the position is read from the tag at press time rather than
                // captured here. That tag is read from the button's parent, so the button must sit
                // directly in the row's root view.
                holder.cancel.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // On press the order is: pause redraws; for the running row, notify the
                        // listener and mark DownloadApp idle; interrupt the row's thread, remove
                        // the row and redraw; then, after a running row, start the next queued entry.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            // The row's position now, as the last getView tagged it.
                            int position = (Integer) ((View) view.getParent()).getTag(R.id.download_list);
                            // A live thread marks the running entry, and queued entries report
                            // false. For example, with [A running, B, C], pressing B gives running
                            // = false, so only B is interrupted and removed.
                            boolean running = data.get(position).thread.isAlive();
                            // Suppress list refreshes for a moment after cancelling
                            isClick=false;
                            // After 1000 ms this restores isClick and sends the adapter's current
                            // list as an UPDATEMAP, so redraws resume even if no download callback
                            // arrives.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isClick=true;
                                    Message msg = Message.obtain();
                                    msg.what = UPDATEMAP;
                                    msg.obj = data;
                                    handler.sendMessage(msg);
                                }
                            },1000);
                            if (running) {
                                mListener.cancel();
                                DownloadApp.state = DownloadApp.STATE.IDLE;
                            }
                            data.get(position).thread.interrupt();
                            data.remove(position);
                            Message msg = Message.obtain();
                            msg.what = STOPDOWNLOAD;
                            msg.obj = data;
                            handler.sendMessage(msg);
                            // A queued row's press leaves the running download going. When the list
                            // is empty after removal, there is nothing left to start.
                            if (!running || !(data.size() > 0)) {
                                return false;
                            }
                            // Example: with [A running, B], pressing A removes A, leaving [B], and
                            // B's thread is started here.
                            data.get(0).thread.start();
                        }
                        return false;
                    }
                });
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            RequestOptions options = new RequestOptions().placeholder(R.drawable.ic_launcher);
            // Shows the launcher icon as a placeholder until Glide has loaded the entry's icon.
            Glide.with(context).load(data.get(position).icon).apply(options).into(holder.icon);
            // Shows the name up to its last dot, so "game.apk" becomes "game". The name must
            // contain a dot for this substring to work.
            holder.packageName.setText(data.get(position).packageName.substring(0,data.get(position).packageName.lastIndexOf(".")));
            holder.progress.setProgress(data.get(position).progress);
            // This tag is reset on every bind, so a recycled row always carries the position it
            // currently shows.
            view.setTag(R.id.download_list, position);
            viewList.add(view);
            return view;
        }
    }

    /**
     * Replaces the single static listener for all instances.
     */
    public static void setOnCancelListener(CancelDownloadListener listener) {
        mListener = listener;
    }
}
