/*
 * Exercises AC.fileMgr() against the cloud object from CloudTestBase. Each test logs in, then puts
 * the shared payload in the cloud, either through uploadFile or directly with cloud.addFile. It
 * asks for a download URL through url() and downloads the file into memory or into a file under
 * the app's files directory. Every asynchronous call reports into a Result, and await blocks on it
 * before the next step, so the steps run strictly in order. The tests check content, progress
 * reports, error codes and how many times a callback fired.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.utils.Crc16Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Upload with progress, download with the CRC check (to memory and to a file), and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTest extends CloudTestBase {
    /**
     * Shared by all three tests; the fixed seed 5 makes the bytes the same on every run, so a
     * failed comparison can be reproduced.
     */
    private final byte[] data = new byte[40000];

    {
        new Random(5).nextBytes(data);
    }

    private String url(ACFileInfo info) throws Exception {
        Result<String> url = new Result<>();
        // Blocks in await until the file manager fills the Result, then returns the URL held in
        // it.
        AC.fileMgr().getDownloadUrl(info, 0L, url);
        return await(url).value;
    }

    @Test
    public void uploadThenDownloadWithCrc() throws Exception {
        login("13800000005", "pw");
        ACFileInfo up = new ACFileInfo("photos", "sky.bin");
        up.setData(data);
        final List<Double> progress = new ArrayList<>();
        ProgressCallback percent = new ProgressCallback() {
            @Override
            public void progress(double p) {
                progress.add(p);
            }
        };
        Result<Object> uploaded = new Result<>();
        AC.fileMgr().uploadFile(up, percent, uploaded);
        assertNull(await(uploaded).error);
        assertArrayEquals(data, cloud.file("photos", "sky.bin"));
        // The delta of 0 demands exactly 100.0 as the last report, not a value that only rounds to
        // it.
        assertEquals(100.0, progress.get(progress.size() - 1), 0);

        // Masking with 0xFFFF passes the checksum as an unsigned 16-bit int; a sign-extended value
        // such as -2 would become 65534.
        String url = url(new ACFileInfo("photos", "sky.bin", Crc16Util.getCrc16(data, data.length) & 0xFFFF));
        Result<byte[]> bytes = new Result<>();
        // The same callback collects the download's reports after the upload's, so the list holds
        // both.
        AC.fileMgr().downloadFile(url, percent, bytes);
        assertArrayEquals(data, await(bytes).value);

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sky.bin");
        Result<Object> saved = new Result<>();
        // A null progress callback must be accepted for a download to a file.
        AC.fileMgr().downloadFile(file, url, null, saved);
        assertNull(await(saved).error);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void progressInACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so this test checks that progress still
        // ends at exactly 100.0 when the default locale is not English.
        Locale.setDefault(Locale.GERMANY);
        try {
            login("13800000018", "pw");
            final List<Double> progress = new ArrayList<>();
            ProgressCallback percent = new ProgressCallback() {
                @Override
                public void progress(double p) {
                    progress.add(p);
                }
            };
            ACFileInfo up = new ACFileInfo("photos", "rain.bin");
            up.setData(data);
            Result<Object> uploaded = new Result<>();
            AC.fileMgr().uploadFile(up, percent, uploaded);
            assertNull(await(uploaded).error);
            // Built without the CRC argument, unlike the first test's download.
            String url = url(new ACFileInfo("photos", "rain.bin"));
            Result<byte[]> bytes = new Result<>();
            AC.fileMgr().downloadFile(url, percent, bytes);
            assertNull(await(bytes).error);
            Result<Object> saved = new Result<>();
            AC.fileMgr().downloadFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "rain.bin"), url, percent, saved);
            assertNull(await(saved).error);
            assertEquals(100.0, progress.get(progress.size() - 1), 0);
        } finally {
            // Restored in finally so that a failed assertion cannot leave GERMANY as the default
            // for later tests in the same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void crcMismatchAndCancel() throws Exception {
        login("13800000006", "pw");
        // addFile returns the checksum the cloud holds for the file, which the correct URL below
        // is built with.
        int crc = cloud.addFile("ota", "Image_A", data);
        Result<byte[]> wrong = new Result<>();
        // Flipping the lowest bit makes sure the expected checksum differs from the real one, e.g.
        // 0x1234 becomes 0x1235.
        AC.fileMgr().downloadFile(url(new ACFileInfo("ota", "Image_A", crc ^ 1)), null, wrong);
        assertEquals(ACException.CHECK_CRC_FAILURE, await(wrong).code());
        // The pause and the second await give a late second callback time to arrive; calls staying
        // at 1 shows the CRC failure was reported only once.
        Thread.sleep(300);
        await(wrong);
        assertEquals(1, wrong.calls);

        Result<byte[]> cancelled = new Result<>();
        String url = url(new ACFileInfo("ota", "Image_A", crc));
        AC.fileMgr().downloadFile(url, null, cancelled);
        // Cancelled right after it starts, and checked only at the end, so the upload round trip
        // gives any late callback time to show up.
        AC.fileMgr().cancelDownload(url);
        ACFileInfo up = new ACFileInfo("photos", "late.bin");
        up.setData(data);
        Result<Object> upload = new Result<>();
        AC.fileMgr().uploadFile(up, null, upload);
        // cancelUpload is handed the same ACFileInfo object that was passed to uploadFile.
        AC.fileMgr().cancelUpload(up);
        assertEquals("cancelled by user", await(upload).error.getMessage());
        assertNull(cloud.file("photos", "late.bin"));
        // Zero means the cancelled download never reported at all, neither success nor error.
        assertEquals(0, cancelled.calls);
    }
}
