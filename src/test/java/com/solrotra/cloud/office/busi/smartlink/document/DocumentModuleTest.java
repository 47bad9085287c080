/*
 * Runs DocumentModule against a StandInServer that serves a two-page PDF written with PDFBox in
 * setUp. The ReactApplicationContext is resumed on a live Activity, so module calls have a current
 * activity to start screens from and to toast on. Documents are opened either by goAlmetix, which
 * starts AlmetixActivity, or by an RCTDocumentView configured through RCTDocumentViewManager.
 * Tests then annotate or ink the document and check that saving writes changed bytes back to the
 * served file. Callback answers collect in a single list in call order, and waitFor polls while
 * idling the main looper.
 */
package com.solrotra.cloud.office.busi.smartlink.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.almetix.iapppdf.LibraryTests;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.solrotra.cloud.office.busi.smartlink.R;
import com.solrotra.cloud.office.busi.smartlink.document.module.DocumentModule;
import com.solrotra.cloud.office.busi.smartlink.document.view.RCTDocumentView;
import com.solrotra.cloud.office.busi.smartlink.document.view.RCTDocumentViewManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** DocumentModule as scripts call it, against the stand-in document server. */
@RunWith(RobolectricTestRunner.class)
public class DocumentModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private File served;
    private Activity activity;
    private ReactApplicationContext reactContext;
    private DocumentModule module;
    /**
     * Each callback invocation appends its first argument, so answers.get(n) is the n-th answer in
     * this test across all module calls.
     */
    private final List<Object> answers = new ArrayList<>();
    private final Callback callback = new Callback() {
        @Override
        public void invoke(Object... args) {
            answers.add(args[0]);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, tmp.newFolder("server"));
        // The file on disk behind /files/doc.pdf: tests compare its bytes before and after an
        // upload, and delete or overwrite it to make loading fail.
        served = new File(server.getFolder(), "files/doc.pdf");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.addPage(new PDPage());
            pdf.save(served);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // This makes the activity current for the context; goAlmetix starts AlmetixActivity from
        // it, which is why started intents are read from this activity's shadow.
        reactContext.onHostResume(activity);
        module = new DocumentModule(reactContext);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The document url and the envServer upload address both point at the server, and fileSize is
     * the served file's length at the time of the call; fileType varies so that, for example,
     * params("docx") is refused by goAlmetix.
     */
    private String params(String fileType) {
        return "{\"user\":{\"userName\":\"alice\"},\"copyRight\":\"\",\"cookie\":\"SESSION=1\",\"url\":\""
                + server.url("/files/doc.pdf") + "\",\"envServer\":\"" + server.url("/files/upload")
                + "\",\"editable\":true,\"fileInfo\":{\"fileName\":\"doc.pdf\",\"fileSize\":\"" + served.length()
                + "\",\"id\":\"7\",\"fileType\":\"" + fileType + "\",\"busiType\":\"oa\",\"busiId\":\"9\"}}";
    }

    /** Lets background work finish and the main thread run what it posted, until done says so. */
    private void waitFor(Callable<Boolean> done) throws Exception {
        // At most 200 polls 50 ms apart, about 10 s; the assert after the loop turns a timeout
        // into a failure instead of a silent pass.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void goAlmetixOpensTheServerDocument() throws Exception {
        module.goAlmetix(params("pdf"));
        // The intent is read right after the call, so goAlmetix starts the activity synchronously.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlmetixActivity.class.getName(), intent.getComponent().getClassName());
        // The cookie from params arrives as the "token" extra.
        assertEquals("SESSION=1", intent.getStringExtra("token"));

        // Robolectric does not launch a started activity by itself, so the screen is built from
        // the captured intent.
        final AlmetixActivity screen = Robolectric.buildActivity(AlmetixActivity.class, intent).setup().get();
        final ViewGroup content = screen.findViewById(android.R.id.content);
        // Loading ends when the content's first child holds the PDF view as its only child.
        waitFor(() -> ((ViewGroup) content.getChildAt(0)).getChildCount() == 1);
        IAppPDFView view = (IAppPDFView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(2, view.getPageCount());
        assertEquals("alice", view.getUserName());

        byte[] original = Files.readAllBytes(served.toPath());
        // The annotation changes the document, so the save on back has something new to write.
        view.insertTextAnnotation(0, 100, 100, "note", "alice", "2026-12-17 10:00:00", "a1");
        // Back saves and uploads before the screen finishes; served bytes that differ from
        // original show the upload replaced the file.
        screen.onBackPressed();
        waitFor(screen::isFinishing);
        assertFalse(Arrays.equals(original, Files.readAllBytes(served.toPath())));
    }

    @Test
    public void goAlmetixRefusesMissingFileInfoAndOtherTypes() {
        // Without fileInfo the document cannot be opened, so only the load_failed toast appears.
        module.goAlmetix("{\"user\":{\"userName\":\"alice\"}}");
        assertEquals(activity.getString(R.string.load_failed),
                ShadowToast.getTextOfLatestToast());
        // A docx type gives a second toast, and neither call starts an activity.
        module.goAlmetix(params("docx"));
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aDocumentThatCantBeHadOrOpenedIsReportedAndNotHeld() throws Exception {
        String loadFailed = activity.getString(R.string.load_failed);
        // The first round runs with the file gone, so the download fails; the loop then writes
        // bytes that are not a PDF, so the second round downloads and fails to open.
        assertTrue(served.delete());
        for (int i = 0; i < 2; i++) {
            // The reset makes the latest toast belong to this round.
            ShadowToast.reset();
            module.goAlmetix(params("pdf"));
            AlmetixActivity screen = Robolectric.buildActivity(AlmetixActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            // After reporting, the screen finishes by itself.
            waitFor(screen::isFinishing);
            assertEquals(loadFailed, ShadowToast.getTextOfLatestToast());
            // then a file that the server has but is no PDF
            Files.write(served.toPath(), "not a PDF".getBytes("UTF-8"));
        }
        RCTDocumentView view = new RCTDocumentView(activity);
        new RCTDocumentViewManager(reactContext).updateProperties(view,
                new ReactStylesDiffMap(JavaOnlyMap.of("params", params("pdf"))));
        // The second round's single toast is still counted, so a count of 2 means the view has
        // added its own report for the bad file.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        // No document is held, so both calls answer at once: false, then a JSON result whose
        // success is false.
        module.isDocumentModified(callback);
        module.autoSaveAndUpload(callback);
        assertEquals(false, answers.get(0));
        assertFalse(JSON.parseObject((String) answers.get(1)).getBooleanValue("success"));
    }

    @Test
    public void documentViewShowsSavesUploadsAndReloads() throws Exception {
        // What RCTDocumentViewManager.createViewInstance makes on the current activity (its context needs the
        // host's bridge, which can't load here); React Native sets its params through updateProperties
        final RCTDocumentView view = new RCTDocumentView(activity);
        activity.setContentView(view);
        byte[] original = Files.readAllBytes(served.toPath());
        new RCTDocumentViewManager(reactContext).updateProperties(view,
                new ReactStylesDiffMap(JavaOnlyMap.of("params", params("pdf"))));
        // The view gets the PDF view as its only child once the download has finished.
        waitFor(() -> view.getChildCount() == 1);
        final IAppPDFView pdfView = (IAppPDFView) view.getChildAt(0);
        // A hit on page 0 at this point means the first page is laid out, so the stroke below
        // lands on it.
        waitFor(() -> pdfView.pageIndexFromPoint(100, 100) == 0);

        // This first answer is taken before any drawing, so it must be false.
        module.isDocumentModified(callback);
        pdfView.openHandwriting();
        LibraryTests.stroke(pdfView, 100, 100);
        pdfView.doSaveHandwriting();
        // The modified flag is waited for, not read at once, because it can turn true after
        // doSaveHandwriting returns.
        waitFor(pdfView::isDocumentModified);
        module.isDocumentModified(callback);
        assertEquals(false, answers.get(0));
        assertEquals(true, answers.get(1));

        // Here the answer comes after the upload, as the third entry; success is true and the
        // served file has changed.
        module.autoSaveAndUpload(callback);
        waitFor(() -> answers.size() == 3);
        assertTrue(JSON.parseObject((String) answers.get(2)).getBooleanValue("success"));
        assertFalse(Arrays.equals(original, Files.readAllBytes(served.toPath())));

        // reInitDocument puts a new PDF view in place of the old one and reloads from the server;
        // an annotation on page 0 shows the uploaded ink came back.
        module.reInitDocument();
        waitFor(() -> view.getChildCount() == 1 && view.getChildAt(0) != pdfView);
        assertNotNull(((IAppPDFView) view.getChildAt(0)).getDocument().getPages().getPage(0).loadAnnotation());

        // After this the static instance is null, yet both calls still answer: the upload result
        // has success false.
        module.destoryDocumentView();
        assertNull(RCTDocumentView.getInstance());
        module.isDocumentModified(callback);
        module.autoSaveAndUpload(callback);
        assertEquals(true, answers.get(3));
        assertFalse(JSON.parseObject((String) answers.get(4)).getBooleanValue("success"));
    }
}
