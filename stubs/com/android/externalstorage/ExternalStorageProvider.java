// Stand-in for the device's documents provider of "com.android.externalstorage.documents": it works
// on real files, document id "primary:Android/data/x/a.txt" standing for
// Environment.getExternalStorageDirectory()/Android/data/x/a.txt. It extends ContentProvider, as
// Robolectric hands query straight to the five-argument query that DocumentsProvider makes final.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class ExternalStorageProvider extends ContentProvider {
	private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

	@Override
	public boolean onCreate() {
		return true;
	}

	private static File file(String id) {
		// The root before ':' is ignored, so 1234-ABCD:Android/data resolves under primary
		// storage, unlike the real provider, which fails on an unknown root.
		return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
	}

	private static String childId(String id, String name) {
		return (id.endsWith(":") ? id : id + "/") + name;
	}

	private static String mime(File f) {
		if (f.isDirectory()) return Document.MIME_TYPE_DIR;
		String type = URLConnection.guessContentTypeFromName(f.getName());
		return type == null ? "application/octet-stream" : type;
	}

	private static void addRow(MatrixCursor c, String id) {
		File f = file(id);
		if (!f.exists()) return;
		int flags = Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
		if (f.isDirectory()) flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
		c.newRow().add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, f.getName())
				.add(Document.COLUMN_MIME_TYPE, mime(f)).add(Document.COLUMN_FLAGS, flags)
				.add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(projection == null ? COLUMNS : projection);
		String id = DocumentsContract.getDocumentId(uri);
		if (!"children".equals(uri.getLastPathSegment())) {
			addRow(c, id);
		} else if (file(id).isDirectory()) {
			for (String name : file(id).list()) addRow(c, childId(id, name));
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		File f = file(DocumentsContract.getDocumentId(uri));
		return f.exists() ? mime(f) : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	/**
	 * Unlike the platform's DocumentsProvider, this stub checks no permission and does not verify
	 * that the document lies inside the tree before creating, renaming or deleting.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri uri = extras.getParcelable("uri");
		String id = DocumentsContract.getDocumentId(uri);
		File f = file(id);
		String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
		try {
			if (!f.exists()) throw new FileNotFoundException(id);
			Bundle out = new Bundle();
			if ("android:createDocument".equals(method)) {
				File child = new File(f, name);
				if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? child.mkdir() : child.createNewFile())) {
					throw new IOException("Cannot create " + child);
				}
				out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, childId(id, name)));
			} else if ("android:renameDocument".equals(method)) {
				if (!f.renameTo(new File(f.getParentFile(), name))) throw new IOException("Cannot rename " + f);
				out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id.substring(0, Math.max(id.lastIndexOf('/'), id.indexOf(':')) + 1) + name));
			} else if ("android:deleteDocument".equals(method)) {
				if (!deleteTree(f)) throw new IOException("Cannot delete " + f);
			} else {
				return super.call(method, arg, extras);
			}
			return out;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		return f.delete();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
