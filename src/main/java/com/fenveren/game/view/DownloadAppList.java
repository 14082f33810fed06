/*
 * Hosts the download manager screen: a back button, a clear button with a confirmation dialog, and
 * two tabs that swap between the downloading and completed fragments. Each tab's fragment is
 * created once, tagged "0" or "1", and then only hidden and shown, so switching keeps their state.
 * The clear dialog does no work itself; it calls the static ClearListener that CompleteFragment
 * registers when it builds its view.
 */
package com.fenveren.game.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenveren.game.R;
import com.fenveren.game.listener.ClearListener;

public class DownloadAppList extends FragmentActivity {

    private TextView clear;
    private FragmentManager fm;
    private Fragment currentFragment;
    private Button downloadingButton;
    private Button completeButton;
    /**
     * Static, so it holds whichever listener was set last; the dialog buttons call it without a
     * null check.
     */
    private static ClearListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs are built anew below, so saved fragments are not restored: a restored tab would
        // have no context and would stay shown beside the new one.
        super.onCreate(null);
        setContentView(R.layout.app_list);
        ImageButton back = findViewById(R.id.mydownload_back);
        clear = findViewById(R.id.mydownload_clear);
        fm = getSupportFragmentManager();
        initView();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final AlertDialog.Builder builder = new AlertDialog.Builder(DownloadAppList.this);
                View clearView = LayoutInflater.from(DownloadAppList.this).inflate(R.layout.clear_dialog, null);
                ImageButton clearClose = clearView.findViewById(R.id.clear_close);
                TextView clearDelete = clearView.findViewById(R.id.clear_delete);
                TextView clearClear = clearView.findViewById(R.id.clear_clear);
                // With cancelling disabled, the back key and outside taps cannot close the dialog;
                // only its three buttons dismiss it.
                builder.setCancelable(false);
                final Dialog clearDialog = builder.create();
                clearDialog.show();
                // The custom layout is put into the window after show(), replacing the default
                // dialog content.
                clearDialog.getWindow().setContentView(clearView);
                clearClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearDialog.dismiss();
                    }
                });
                clearDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete asks the listener to remove the files as well as the records; the
                        // clear button below removes the records only.
                        mListener.delete();
                        clearDialog.dismiss();
                    }
                });
                clearClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.clear();
                        clearDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * The downloading tab starts selected, and the clear button is shown only while the completed
     * tab is active.
     */
    private void initView() {
        View downloadingLinear = findViewById(R.id.downloading);
        downloadingButton = findViewById(R.id.tab_rb_edit);
        downloadingButton.setBackgroundResource(R.drawable.download_ing2);
        completeButton = findViewById(R.id.tab_rb_photo);
        downloadingLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadingButton.setBackgroundResource(R.drawable.download_ing2);
                completeButton.setBackgroundResource(R.drawable.download_complete1);
                changeFragment(0);
                clear.setVisibility(View.INVISIBLE);
            }
        });
        View completeLinear = findViewById(R.id.complete);
        completeLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadingButton.setBackgroundResource(R.drawable.download_ing1);
                completeButton.setBackgroundResource(R.drawable.download_complete2);
                changeFragment(1);
                clear.setVisibility(View.VISIBLE);
            }
        });
        changeFragment(0);
        downloadingButton.setBackgroundResource(R.drawable.download_ing2);
    }

    /**
     * Looks up the tab's fragment by its tag; on first use it creates the fragment with the
     * application context and adds it, later it just shows it. The previous fragment is hidden,
     * not removed. Any index other than 0 or 1 leaves no fragment to show.
     */
    public void changeFragment(int clickIndex) {
        boolean hasFragmentInstance = true;

        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag("" + clickIndex);
        if (fragment == null) {
            switch (clickIndex) {
                case 0:
                    fragment = new DownloadFragment().getInstance(this.getApplicationContext());
                    break;
                case 1:
                    fragment = new CompleteFragment().getInstance(this.getApplicationContext());
                    break;
            }

            hasFragmentInstance = false;
        }

        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        if (hasFragmentInstance) {
            ft.show(fragment);
            // Hidden fragments are not resumed by show(), so onResume is called directly to let
            // the tab refresh its data.
            fragment.onResume();
        } else {
            ft.add(R.id.tab_content, fragment, "" + clickIndex);
        }
        currentFragment = fragment;
        // Allowing state loss lets the switch commit even after the activity has saved its state,
        // where a plain commit would throw.
        ft.commitAllowingStateLoss();
    }

    /**
     * Called from CompleteFragment.onCreateView; each call replaces the previous listener.
     */
    public static void setClearListener(ClearListener listener) {
        mListener = listener;
    }
}
