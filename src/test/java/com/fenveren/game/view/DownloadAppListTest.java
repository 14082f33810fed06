package com.fenveren.game.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenveren.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadAppListTest {

    @Test
    public void tabsSwitchBetweenDownloadingAndCompleted() {
        DownloadAppList list = Robolectric.buildActivity(DownloadAppList.class).setup().get();
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mydownload_clear).getVisibility());
        assertEquals("暂无下载任务", ((TextView) list.getSupportFragmentManager().findFragmentByTag("0").getView()
                .findViewById(R.id.mission_text)).getText().toString());

        list.findViewById(R.id.complete).performClick();
        list.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, list.findViewById(R.id.mydownload_clear).getVisibility());
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("0").isHidden());
        assertEquals("无下载完成", ((TextView) list.getSupportFragmentManager().findFragmentByTag("1").getView()
                .findViewById(R.id.mission_text)).getText().toString());

        list.findViewById(R.id.downloading).performClick();
        list.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mydownload_clear).getVisibility());
        assertFalse(list.getSupportFragmentManager().findFragmentByTag("0").isHidden());
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("1").isHidden());
    }
}
