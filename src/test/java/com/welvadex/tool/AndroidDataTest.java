/*
 * Exercises AndroidData's document-tree helpers under Robolectric against the stub documents
 * provider, using real files under external storage's Android/data/x. setUp registers the
 * provider, builds an activity, hands it to Suchlication and writes a.txt holding "hello", so each
 * test starts from one folder with one file. Grants are simulated by passing a picker-style result
 * Intent to AndroidData.saveAuth through pick. The tests then check the picker launches, reading
 * and writing through the provider, create, rename, list and delete, and the conversions from
 * paths to tree URIs.
 */
package com.welvadex.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.provider.DocumentFile;

import com.android.externalstorage.ExternalStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AndroidDataTest {
	/**
	 * Tree URI of Android/data on the primary volume; %3A and %2F are the URL-encoded ':' and '/'
	 * of the document id primary:Android/data.
	 */
	private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
	/**
	 * Test folder path built from SuchFile.STORING_DATA; turnsPathsIntoDataTreeUris expects it to
	 * map to document id primary:Android/data/x, the folder setUp fills.
	 */
	private static final String X = SuchFile.STORING_DATA + "x/";
	private static final String A = X + "a.txt";
	/**
	 * The grant flags a tree pick returns; pick adds them to the result and assertPicker masks the
	 * launched Intent's flags with them, so extra bits do not fail the check.
	 */
	private static final int FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
			| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
	private Activity activity;
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Must be registered before any AndroidData call resolves the authority, or those calls
		// would reach no provider.
		Robolectric.setupContentProvider(ExternalStorageProvider.class, "com.android.externalstorage.documents");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Suchlication.activity(activity);
		// mkdirs first because FileOutputStream in write does not create missing parent folders.
		dir = new File(Environment.getExternalStorageDirectory(), "Android/data/x");
		dir.mkdirs();
		write(new File(dir, "a.txt"), "hello");
	}

	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static boolean pick(String uri) {
		return AndroidData.saveAuth(new Intent().setData(Uri.parse(uri)).addFlags(FLAGS));
	}

	private void assertPicker(int code, String initialUri) {
		// Each call consumes one recorded launch, so successive calls check the launches in order,
		// and null means none is left.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(code, started.requestCode);
		assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", started.intent.getAction());
		assertEquals(FLAGS, started.intent.getFlags() & FLAGS);
		assertEquals(Uri.parse(initialUri), started.intent.getParcelableExtra("android.provider.extra.INITIAL_URI"));
	}

	@Test
	public void startsAsTheHostsApplication() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Suchlication);
		assertSame(RuntimeEnvironment.getApplication(), Suchlication.context);
		assertTrue(AndroidData.isFile(A));
		// With the activity cleared and only a context set, reading through AndroidData is still
		// expected to work.
		Suchlication.activity = null;
		Suchlication.context(activity);
		assertEquals("hello", new String(AndroidData.getByte(A), "UTF-8"));
	}

	@Test
	public void asksForAccessOnlyWithoutGrant() {
		assertFalse(AndroidData.getAuth());
		// getAuth without a grant is expected to return false and launch the picker with request
		// code 0, opened at the Android/data document.
		assertPicker(0, AndroidData.changeToUri(SuchFile.STORING_DATA));
		AndroidData.startForRoot(activity, 7);
		assertPicker(7, TREE + "/document/primary%3AAndroid%2Fdata");
		AndroidData.startFor(A, activity, 3);
		assertPicker(3, AndroidData.changeToUri(A));
		assertTrue(pick(TREE));
		assertTrue(AndroidData.getAuth());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void keepsAccessOnlyToTheDataTree() {
		// A tree other than Android/data is expected to be refused, leaving isGrant false until
		// TREE is picked.
		assertFalse(pick("content://com.android.externalstorage.documents/tree/primary%3ADownload"));
		assertFalse(AndroidData.isGrant(activity));
		assertTrue(pick(TREE));
		assertTrue(AndroidData.isGrant(activity));
	}

	@Test
	public void inspectsFilesFoldersAndMissingPaths() {
		assertTrue(AndroidData.getFile(A).exists());
		assertEquals("a.txt", AndroidData.Name(A));
		assertEquals("text/plain", AndroidData.Type(A));
		assertEquals(Uri.parse(AndroidData.changeToUri(A)), AndroidData.Uri(A));
		assertTrue(AndroidData.isFile(A));
		assertFalse(AndroidData.isDir(A));
		assertFalse(AndroidData.isVir(A));
		assertTrue(AndroidData.Read(A));
		assertTrue(AndroidData.Write(A));
		assertTrue(AndroidData.isDir(X));
		assertFalse(AndroidData.isFile(X));
		assertEquals("x", AndroidData.Name(X));
		assertTrue(AndroidData.Write(X));
		String missing = X + "missing.txt";
		// The lookup is expected to return a DocumentFile even for a missing path, which reports
		// exists() as false rather than being null.
		assertFalse(AndroidData.getDoucmentFile(activity, missing).exists());
		assertNull(AndroidData.Name(missing));
		assertNull(AndroidData.Type(missing));
		assertFalse(AndroidData.isFile(missing));
		assertFalse(AndroidData.isDir(missing));
		assertFalse(AndroidData.Read(missing));
		assertFalse(AndroidData.Write(missing));
	}

	@Test
	public void readsThroughTheProviderAndPlainFilesOutsideData() throws Exception {
		try (InputStream in = AndroidData.ReadIn(A)) {
			assertEquals('h', in.read());
		}
		assertEquals("hello", AndroidData.ReadText(A));
		StringBuilder text = new StringBuilder("a");
		// é takes two UTF-8 bytes, so the file is 1 + 700 × 2 = 1401 bytes; ReadText must return
		// it intact, with no é split or lost.
		for (int i = 0; i < 700; i++) text.append('\u00e9');
		write(new File(dir, "long.txt"), text.toString());
		assertEquals(text.toString(), AndroidData.ReadText(X + "long.txt"));
		write(new File(dir, "empty.txt"), "");
		assertEquals("", AndroidData.ReadText(X + "empty.txt"));
		assertNull(AndroidData.ReadText(X + "missing.txt"));
		assertArrayEquals("hello".getBytes("UTF-8"), AndroidData.getByte(A));
		// A path outside Android/data is expected to be read as an ordinary file by getByte.
		File plain = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain.txt");
		write(plain, "outside");
		assertEquals("outside", new String(AndroidData.getByte(plain.getPath()), "UTF-8"));
		assertNull(AndroidData.ReadIn(X + "missing.txt"));
		assertNull(AndroidData.getByte(X + "missing.txt"));
	}

	@Test
	public void writesReplacingOldContent() throws Exception {
		// "hi" is shorter than "hello", so content that was overwritten without truncation would
		// read "hillo"; the assertion requires a full replacement.
		assertTrue(AndroidData.WriteText(A, "hi"));
		assertEquals("hi", read(new File(dir, "a.txt")));
		assertTrue(AndroidData.WriteByte(A, "bytes".getBytes("UTF-8")));
		assertEquals("bytes", read(new File(dir, "a.txt")));
	}

	@Test
	public void createsInTheParentFolderOnce() {
		assertTrue(AndroidData.Create(X + "b.txt"));
		assertTrue(new File(dir, "b.txt").isFile());
		assertFalse(new File(dir.getParentFile(), "b.txt").exists());
		// A second Create on an existing name still returns true and must not add a copy, leaving
		// exactly a.txt and b.txt.
		assertTrue(AndroidData.Create(X + "b.txt"));
		assertEquals(2, dir.list().length);
	}

	@Test
	public void renamesTheDocument() {
		assertTrue(AndroidData.reName(A, "c.txt"));
		assertTrue(new File(dir, "c.txt").isFile());
		assertFalse(new File(dir, "a.txt").exists());
	}

	@Test
	public void listsChildrenAndFindsTheParent() {
		DocumentFile[] files = AndroidData.listFile(X);
		assertEquals(1, files.length);
		assertEquals("a.txt", files[0].getName());
		// A missing folder is expected to list as an empty array, not null.
		assertEquals(0, AndroidData.listFile(X + "missing/").length);
		DocumentFile parent = AndroidData.ParentFile(A);
		assertEquals("x", parent.getName());
		assertTrue(parent.isDirectory());
	}

	@Test
	public void deletesOnlyWhatExists() {
		assertTrue(AndroidData.Delete(A));
		assertFalse(new File(dir, "a.txt").exists());
		// Deleting an already deleted document is expected to report false.
		assertFalse(AndroidData.Delete(A));
	}

	@Test
	public void walksATreeBySegmentsAfterTheThird() {
		// The stub ignores the 1234-ABCD root, so this tree reads the primary files; the expected
		// parent chain a.txt, x, data shows the walk starts at Android, after the storage and
		// volume segments.
		DocumentFile file = AndroidData.getDocumentFilePath(activity, "/storage/1234-ABCD/Android/data/x/a.txt",
				"content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
		assertEquals("a.txt", file.getName());
		assertEquals("x", file.getParentFile().getName());
		assertEquals("data", file.getParentFile().getParentFile().getName());
		// The same walk on a STORING_DATA path over the primary root is expected to reach a.txt
		// too.
		assertEquals("a.txt", AndroidData.getDocumentFilePath(activity, A,
				"content://com.android.externalstorage.documents/tree/primary%3A").getName());
	}

	@Test
	public void turnsPathsIntoDataTreeUris() {
		// The expected URI is TREE plus /document/ and the encoded document id of the path.
		assertEquals(TREE + "/document/primary%3AAndroid%2Fdata%2Fx%2Fa.txt", AndroidData.changeToUri(A));
		assertEquals(AndroidData.changeToUri(A), AndroidData.changeToUri2(A));
		assertEquals(TREE + "/document/primary%3AAndroid%2Fdata%2Fx", AndroidData.changeToUri(X));
		// changeToUri2 is expected to drop doubled and trailing slashes, so "/x//" yields the same
		// URI as X.
		assertEquals(AndroidData.changeToUri(X), AndroidData.changeToUri2(SuchFile.STORING_DATA + "/x//"));
		// changeToUri3 is expected to give a bare tree URI for the folder, with no /document/
		// part.
		assertEquals("content://com.android.externalstorage.documents/tree/primary%3ADownload",
				AndroidData.changeToUri3("/storage/emulated/0/Download"));
	}
}
