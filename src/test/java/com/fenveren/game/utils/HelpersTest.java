/*
 * Checks the helper classes against a local GameCenterServer. It covers fetching and saving the
 * splash ad, the image-saving task, two bitmap compressors, reading the channel from an entry in
 * the app's own APK, and device facts and screen-scaled text sizes. The ad fetch and the image
 * task both write to DownloadImg/adimg.jpg on external storage. The ad's click-through URL reaches
 * the caller through a listener set on PushUtils.
 */
package com.fenveren.game.utils;

import static com.fenveren.game.TestSupport.await;
import static com.fenveren.game.TestSupport.startServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

import com.fenveren.game.R;

import gamecenter.GameCenterServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private GameCenterServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Encodes a blank bitmap of the given size as PNG; the quality argument has no effect on
     * lossless PNG.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void splashAdIsSavedAndHandedOnOrDeleted() throws Exception {
        server.files.put("ad.png", png(40, 30));
        // The ad entry is served under "1001" with a title, its click-through url and the image
        // URL.
        server.ads.put("1001", new JSONObject().put("title", "活动").put("url", "https://h5.gamecenter.example/ad/3")
                .put("imgurl", server.url("files/ad.png")));
        File saved = new File(Environment.getExternalStorageDirectory(), "DownloadImg/adimg.jpg");
        String[] handed = new String[1];
        // The listener stores into an array so the lambda can hand the URL back to the test.
        PushUtils.setUrlLoadListener(url -> handed[0] = url);
        PushUtils.getADImg(app);
        assertTrue(await(() -> handed[0] != null && saved.length() > 0));
        assertEquals("https://h5.gamecenter.example/ad/3", handed[0]);

        // With no ad on offer, a second fetch deletes the saved image.
        server.ads.clear();
        PushUtils.getADImg(app);
        assertTrue(await(() -> !saved.exists()));
    }

    @Test
    public void imageSaveTaskSavesServedImageOrSaysWhyNot() throws Exception {
        byte[] image = png(20, 20);
        server.files.put("pic.png", image);
        File saved = new File(Environment.getExternalStorageDirectory(), "DownloadImg/adimg.jpg");
        // get() blocks until the AsyncTask finishes and returns its message, which names the saved
        // path.
        String result = new ImageSaveTaskUtil(app).execute(server.url("files/pic.png")).get();
        assertEquals("图片已保存至：" + saved.getAbsolutePath(), result);
        // The served bytes are stored as they are, not re-encoded, despite the .jpg name.
        assertArrayEquals(image, Files.readAllBytes(saved.toPath()));

        // A missing file gives a message starting with the failure prefix instead of an exception.
        assertTrue(new ImageSaveTaskUtil(app).execute(server.url("files/none.png")).get().startsWith("保存失败！"));
    }

    @Test
    public void imagesAreCompressedByQualityAndBySize() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        Bitmap compressed = ImageUtils.ImageMassCompress(bitmap);
        // Quality compression keeps the pixel width at 60.
        assertEquals(60, compressed.getWidth());

        int screen = Math.max(Utils.getScreenWidth(app), Utils.getScreenHeight(app));
        File file = new File(app.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A square PNG three times the larger screen side must come back no wider than that
            // side.
            out.write(png(screen * 3, screen * 3));
        }
        Bitmap small = ImageUtils.ImageSizeCompress(Uri.fromFile(file), app);
        assertTrue(small.getWidth() <= screen);
        // An absent file yields null.
        assertEquals(null, ImageUtils.ImageSizeCompress(Uri.fromFile(new File(app.getCacheDir(), "none.png")), app));
    }

    @Test
    public void channelComesFromTheApksMetaInfEntry() throws Exception {
        File apk = new File(app.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.closeEntry();
        }
        // Points the app at the hand-built zip so the channel is read from it; the static channel
        // field is cleared before the first lookup.
        app.getApplicationInfo().sourceDir = apk.getPath();
        ManifestUtils.channel = null;
        // With no channel entry, the result is an empty string.
        assertEquals("", ManifestUtils.getChannel(app));

        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/channel_huawei"));
            zip.closeEntry();
        }
        // The channel is the part of the entry name after META-INF/channel_.
        assertEquals("huawei", ManifestUtils.getUmengChannel(app));
    }

    @Test
    public void deviceFactsAndTextSizes() throws Exception {
        // The kernel version is the third space-separated word of /proc/version, read here from
        // the machine running the test.
        String proc = new String(Files.readAllBytes(Paths.get("/proc/version"))).split(" ")[2];
        assertEquals(proc, PhoneInfosUtils.getKernelVersion());
        assertEquals(Build.MODEL, PhoneInfosUtils.getPhoneModel());
        assertNotNull(PhoneInfosUtils.getLocalMacAddress(app));

        // The span covers characters 0 to 2 only.
        SpannableString text = TextSizeUtils.setTextSizeByScreen("发现新版本", app, 36, 0, 2);
        AbsoluteSizeSpan span = text.getSpans(0, 2, AbsoluteSizeSpan.class)[0];
        // The size is 36 scaled by screen width over 720, then rounded: a 720-pixel screen keeps
        // 36, and a 1080-pixel one gives 54.
        assertEquals(Math.round(36 * Utils.getScreenWidth(app) / 720f), span.getSize());
        assertEquals(app.getString(R.string.app_name), TextSizeUtils.getPrefaceString(app, R.string.app_name));
    }
}
