/*
 * Opens course material through ExamOrSurveyOpenMedia against the stub server and follows it into
 * the viewer it starts. Covered are a PDF course downloaded, stored encrypted and reopened without
 * the network, a course whose section fails to download, an image document and a video. Before
 * each test the opener's singleton is cleared and rebuilt on a fresh host Activity with a wait
 * dialog and the media request helper. Openings are asynchronous, so nextStarted polls the host's
 * started-activity queue before popping it.
 */
package com.ralrano.model.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.VideoView;

import com.ralrano.model.exam.ExamOrSurveyOpenMedia;
import com.ralrano.oem.controller.AppConfig;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;

import org.ebookdroid.core.PdfPageView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import ralrano.core.component.MPSWaitDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Course material opened the way the exam screens open it: ExamOrSurveyOpenMedia.openMedia. */
public class MediaTest extends StubServerTest {

	/**
	 * The host of the opener, rebuilt for each test. Started viewers are read from its queue.
	 */
	private Activity host;
	private ExamOrSurveyOpenMedia media;

	@Before
	public void openHost() throws Exception {
		// the opener is a singleton that keeps its first Activity; each test starts afresh
		Field instance = ExamOrSurveyOpenMedia.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// The PDFs are saved to external storage, so it must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signIn("zhangwei");
		host = Robolectric.buildActivity(Activity.class).setup().get();
		media = ExamOrSurveyOpenMedia.getInstance(host,
				new MPSWaitDialog(host, R.string.pdf_dialog_loading, false, null), AppConfig.getRequestHelper("media"));
	}

	private Intent nextStarted() throws Exception {
		// peekNextStartedActivity looks without removing, so the intent is still there for
		// getNextStartedActivity to pop.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(host).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(host).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void pdfIsDownloadedKeptEncryptedAndReopensAtTheSavedPage() throws Exception {
		String url = server.baseUrl() + "media/doc/anquan-guicheng";
		// Documents are opened here with type 4 and a material id. The id keys the kept manlist.
		media.openMedia(4, "m-anquan", url);
		Intent first = nextStarted();
		assertEquals(MPSPDFPager.class.getName(), first.getComponent().getClassName());
		File dir = new File(Environment.getExternalStorageDirectory(), PDFOpenHelper.PDF_SAVE_PATH);
		File encrypted = new File(dir, "encrypt-anquan-guicheng-1.pdf");
		assertTrue(encrypted.isFile());
		assertFalse(new File(dir, "anquan-guicheng-1.pdf").exists());
		// ISO-8859-1 maps every byte to one char, so the read never fails and any plain "Section
		// 1" text would show up.
		assertFalse(new String(Files.readAllBytes(encrypted.toPath()), "ISO-8859-1").contains("Section 1"));

		ActivityController<MPSPDFPager> pager = Robolectric.buildActivity(MPSPDFPager.class, first).setup();
		assertEquals("1/2", text(pager.get(), R.id.pdf_page));
		pager.get().findViewById(R.id.pdf_next).performClick();
		assertEquals("2/2", text(pager.get(), R.id.pdf_page));
		// past the section's last page the next section is fetched and opened in place of this one
		pager.get().findViewById(R.id.pdf_next).performClick();
		// Holds the first section in a final variable so the callback can watch its queue after
		// the controller moves on.
		final MPSPDFPager section1 = pager.get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(section1).peekNextStartedActivity() != null;
			}
		});
		assertTrue(section1.isFinishing());
		pager.pause().stop().destroy();
		// Builds the next section's screen from the intent the first one started. Its title shows
		// section 2 of 2.
		pager = Robolectric.buildActivity(MPSPDFPager.class, shadowOf(section1).getNextStartedActivity()).setup();
		assertEquals("第2节（共2节）", text(pager.get(), R.id.pdf_title));
		pager.pause().stop().destroy();

		// the second time nothing is fetched: the manlist is kept and the section decrypted from disk
		server.stop();
		media.openMedia(4, "m-anquan", url);
		pager = Robolectric.buildActivity(MPSPDFPager.class, nextStarted()).setup();
		assertEquals("第2节（共2节）", text(pager.get(), R.id.pdf_title));
		assertEquals("Section 2 - Page 1", ((PdfPageView) pager.get().findViewById(R.id.pdf_view)).getPageText().get(0));
	}

	@Test
	public void missingSectionShowsTheDownloadFailedAlert() throws Exception {
		// This material's section cannot be fetched. The opener shows the failure alert and keeps
		// no manlist for the id.
		media.openMedia(4, "m-rules", server.baseUrl() + "media/doc/diaodu-guize");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.mps_dialog_message) != null;
			}
		});
		Dialog alert = ShadowDialog.getLatestDialog();
		assertEquals(host.getString(R.string.pdf_download_failed),
				((TextView) alert.findViewById(R.id.mps_dialog_message)).getText().toString());
		assertNull(PDFOpenHelper.getManlistContent(host, "m-rules"));
	}

	@Test
	public void imageDocumentShowsItsPages() throws Exception {
		// An image document opens the picture viewer with its title and one pager page per
		// picture, here 2.
		media.openMedia(4, "m-signals", server.baseUrl() + "media/doc/xinhao-tuce");
		Intent intent = nextStarted();
		assertEquals(MPSPDFImgPager.class.getName(), intent.getComponent().getClassName());
		MPSPDFImgPager pager = Robolectric.buildActivity(MPSPDFImgPager.class, intent).setup().get();
		assertEquals("信号显示图册", text(pager, R.id.pdf_title));
		assertEquals(2, ((ViewPager) pager.findViewById(R.id.pdf_img_pager)).getAdapter().getCount());
		assertEquals("1/2", text(pager, R.id.pdf_page));
	}

	@Test
	public void videoPlaysFromTheServer() throws Exception {
		String url = server.baseUrl() + "media/video/shangdao-fanghu.mp4";
		// A video is opened with type 1 and no id. The URL is played as given and reaches the
		// VideoView unchanged.
		media.openMedia(1, null, url);
		Intent intent = nextStarted();
		ActivityVideoPlayer player = Robolectric.buildActivity(ActivityVideoPlayer.class, intent).setup().get();
		assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
	}
}
