/*
 * Maps /storage/emulated/0/ paths onto Storage Access Framework document URIs inside the
 * Android/data tree of primary external storage, and wraps DocumentFile, DocumentsContract and
 * ContentResolver calls to query, read, write, create, rename, delete and list those documents.
 * Every wrapper reads the static context held by Suchlication, and the permission calls also read
 * its activity, so one of its setters must run first. Access is expected to go through getAuth
 * launching the folder picker, saveAuth persisting the returned grant in onActivityResult, and
 * isGrant confirming it. Most wrappers catch exceptions and return null, false or an empty array
 * instead.
 */
package com.welvadex.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class AndroidData {
	
	/**
	 * Computed once when the class loads, with a trailing slash appended to the external storage
	 * directory path.
	 */
	public static String root = Environment.getExternalStorageDirectory().getPath() + "/";
	
	// 获取权限
	public static boolean getAuth(){
		try{
			// A persisted read grant on the Android/data tree returns true at once; otherwise the
			// picker is launched with request code 0 and false is returned, so the caller must
			// wait for onActivityResult and saveAuth.
			if(isGrant(Suchlication.context)){
				return true;
			}else{
				startFor(SuchFile.STORING_DATA,Suchlication.activity,0);
				return false;
			}
		}catch(Exception e){}
		return false;
	}
	
	// 保持权限，在onActivityResult中传入返回的Intent
	public static boolean saveAuth(Intent data){
		try{
			Uri mUri = data.getData();
            int i = data.getFlags();
            // Only the read and write bits of the returned flags are passed on, as
            // takePersistableUriPermission accepts only those; the result is then checked through
            // isGrant, so a grant on any other folder still gives false.
            Suchlication.activity.getContentResolver().takePersistableUriPermission(mUri, i & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			return isGrant(Suchlication.context);
		}catch(Exception e){}
		return false;
	}
	
	// 获取文件
	public static DocumentFile getFile(String file){
		// Unlike the other wrappers, this one lets exceptions reach the caller.
		return getDoucmentFile(Suchlication.context,file);
	}
	
	//文件名称
	public static String Name(String file){
		try{
			// Each query wrapper resolves the path again through getDoucmentFile and turns any
			// exception into null or false, so a failure looks the same as a real negative answer.
			return getDoucmentFile(Suchlication.context,file).getName();
		}catch(Exception e){}
		return null;
	}
	
	//文件类型
	public static String Type(String file){
		try{
			return getDoucmentFile(Suchlication.context,file).getType();
		}catch(Exception e){}
		return null;
	}
	
	//文件路径
	public static Uri Uri(String file){
		try{
			return getDoucmentFile(Suchlication.context,file).getUri();
		}catch(Exception e){}
		return null;
	}
	
	//是否为文件
	public static boolean isFile(String file){
		try{
			return getDoucmentFile(Suchlication.context,file).isFile();
		}catch(Exception e){}
		return false;
	}
	
	//是否为文件夹
	public static boolean isDir(String file){
		try{
			return getDoucmentFile(Suchlication.context,file).isDirectory();
		}catch(Exception e){}
		return false;
	}
	
	//是否为虚拟文件
	public static boolean isVir(String file){
		try{
			return getDoucmentFile(Suchlication.context,file).isVirtual();
		}catch(Exception e){}
		return false;
	}
	
	//是否可读
	public static boolean Read(String file){
		try{
			return getDoucmentFile(Suchlication.context,file).canRead();
		}catch(Exception e){}
		return false;
	}
	
	//读取流
	public static InputStream ReadIn(String file){
		try{
			// The caller owns the returned stream and must close it; any failure gives null.
			return Suchlication.context.getContentResolver().openInputStream(getDoucmentFile(Suchlication.context,file).getUri());
		}catch(Exception e){}
		return null;
	}
	
	//读取文件
	public static byte[] getByte(String file){
		try{
			byte[] bys = null;
			// Paths outside Android/data are read with java.io, since getDoucmentFile only builds
			// URIs inside that tree; e.g. /storage/emulated/0/Download/a.txt goes to getFileBytes,
			// while /storage/emulated/0/Android/data/pkg/a.txt goes through ReadIn.
			if(!file.contains(SuchFile.STORING_DATA)){
				bys = getFileBytes(file);
			}else{
				bys = readAll(ReadIn(file));
			}
			return bys;
		}catch(Exception e){}
		return null;
	}
	
	//读取流字节
	private static byte[] readAll(InputStream is) throws Exception{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buff = new byte[1024];
		int len;
		// Copies in 1024-byte chunks until read returns -1, then closes the stream; a null stream
		// from ReadIn throws here, and the caller's catch turns that into null.
		while ((len = is.read(buff)) != -1) {
			bos.write(buff, 0, len);
		}
		is.close();
		return bos.toByteArray();
	}
	
	//读取路径字节数组
    private static byte[] getFileBytes(String filePath) {
        byte[] buffer = null;
        try {
            File file = new File(filePath);
            // The buffer is sized from file.length() cast to int.
            buffer = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            fis.read(buffer);
            fis.close();
            //将文件数据存入buffer数组中
            return buffer;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	//读取文字
	public static String ReadText(String file){
		try{
			// Decodes as UTF-8; a missing or unreadable document gives null rather than text.
			return new String(readAll(ReadIn(file)),"UTF-8");
		}catch(Exception e){}
		return null;
	}
	
	//是否可写
	public static boolean Write(String file){
		try{
			return getDoucmentFile(Suchlication.context,file).canWrite();
		}catch(Exception e){}
		return false;
	}
	
	//字节写出文件
	public static boolean WriteByte(String file,byte[] bys){
		try{
			// Uses the provider's default write mode, while WriteText passes rwt to truncate
			// first; finally closes the stream even when write throws, and the outer catch maps
			// any failure to false.
			OutputStream os = Suchlication.context.getContentResolver().openOutputStream(getDoucmentFile(Suchlication.context,file).getUri());
			try{
				os.write(bys);
			}finally{
				os.close();
			}
			return true;
		}catch(Exception e){}
		return false;
	}
	
	//文字写出文件
	public static boolean WriteText(String file,String text){
		try{
			OutputStream os = Suchlication.context.getContentResolver().openOutputStream(getDoucmentFile(Suchlication.context,file).getUri(),"rwt");
			try{
				os.write(text.getBytes());
			}finally{
				os.close();
			}
			return true;
		}catch(Exception e){}
		return false;
	}
	
	//创建文件
	public static boolean Create(String file){
		String Path = file.substring(0,file.lastIndexOf("/"));
		String name = file.replace(file.substring(0,file.lastIndexOf("/")+1),"");
		String[] mf = Path.replace("/storage/emulated/0/","").split("/");
		// Joins the segments with %2F to form the parent's document URI, giving
		// ...primary%3AAndroid%2Fdata%2Fpkg for the example; the parent must exist for
		// createDocument to succeed.
		String mp = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A"+mf[0];
		for(int mm=1;mm<mf.length;mm++){
			mp += "%2F" + mf[mm];
		}
		// An existing document counts as success, so calling Create twice returns true both times.
		if(!getDoucmentFile(Suchlication.context,file).exists()){
			try{
				return DocumentsContract.createDocument(Suchlication.context.getContentResolver(), Uri.parse(mp), "", name) != null;
			}catch(Exception e){
				return false;
			}
		}else{
			return true;
		}
	}
	
	//获取父目录
	public static DocumentFile ParentFile(String file){
		try{
			// The parent is taken from the raw path with java.io.File and then resolved like any
			// other path.
			return getDoucmentFile(Suchlication.context,new File(file).getParent());
		}catch(Exception e){}
		return null;
	}
	
	//重命名
	public static boolean reName(String file,String name){
		try{
			// The new name is passed as a display name for the same document, not as a path.
			return DocumentsContract.renameDocument(Suchlication.context.getContentResolver(), getDoucmentFile(Suchlication.context,file).getUri(), name) != null;
		}catch(Exception e){}
		return false;
	}
	
	//删除
	public static boolean Delete(String file){
		try{
			return getDoucmentFile(Suchlication.context,file).delete();
		}catch(Exception e){}
		return false;
	}
	
	//获取文件列表
	public static DocumentFile[] listFile(String file){
		try{
			Uri mUri = getDoucmentFile(Suchlication.context,file).getUri();
			// Queries only the document ID column of the children, using the same URI as both tree
			// and parent document.
			Cursor c = Suchlication.context.getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(mUri, DocumentsContract.getDocumentId(mUri)), new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
			// Each child is stored at its cursor position, so order follows the provider; an empty
			// folder and any failure both give a zero-length array.
			DocumentFile[] files = new DocumentFile[c.getCount()];
			while(c.moveToNext()){
				files[c.getPosition()] = DocumentFile.fromSingleUri(Suchlication.context, DocumentsContract.buildDocumentUriUsingTree(mUri, c.getString(0)));
			}
			c.close();
			return files;
		}catch(Exception e){}
		return new DocumentFile[0];
	}
	
	//检查是否获得权限
	public static boolean isGrant(Context mContext) { 
        List<UriPermission> uriList = mContext.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : uriList) { 
            // Only an exact persisted read grant on the Android/data tree counts; a grant on a
            // subfolder or another tree gives false.
            if (uriPermission.isReadPermission() && uriPermission.getUri().toString().equals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata")) { 
                return true; 
            } 
        } 
        return false; 
    }
		
	//建立路径
	public static DocumentFile getDocumentFilePath(Context context, String path, String uri) {
        // Walks down from the tree root with one findFile per segment; e.g.
        // /storage/emulated/0/Android/data/pkg splits into "", storage, emulated, 0, Android,
        // data, pkg, starts at index 4 and visits Android, data, pkg.
        DocumentFile file = DocumentFile.fromTreeUri(context, Uri.parse(uri));
        String[] parts = path.split("/");
        // Skips "", "storage" and the volume ("emulated", "0" on primary storage); any findFile
        // miss leaves null and the next iteration throws.
        for (int i = path.startsWith(SuchFile.STORING) ? 4 : 3; i < parts.length; i++) {
            file = file.findFile(parts[i]);
        }
        return file;
	}
	
	//真实路径转DocumentFile
	public static DocumentFile getDoucmentFile(Context context, String path) {
		// Dropping a trailing slash keeps a dangling %2F off the end of the URI.
		if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		// Strips the storage prefix and encodes each slash as %2F, e.g.
		// /storage/emulated/0/Android/data/pkg/a.txt gives
		// ...document/primary%3AAndroid%2Fdata%2Fpkg%2Fa.txt; existence is not checked here.
		String treeUri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A" + path.replace("/storage/emulated/0/","").replace("/","%2F");
        return DocumentFile.fromSingleUri(context,Uri.parse(treeUri));

    }
	
	//执行跳转位置Data变Uri
    public static String changeToUri(String path) {
		if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		// Builds the same string as getDoucmentFile, returned as text instead of a DocumentFile.
		return "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A" + path.replace("/storage/emulated/0/","").replace("/","%2F");
	}
	
	// 真实路径转主Uri
	public static String changeToUri2(String path){
		String Pp = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata";
		// Removes the Android/data prefix and skips empty segments, so leading, doubled or
		// trailing slashes add no %2F; e.g. /storage/emulated/0/Android/data/pkg/ gives
		// ...primary%3AAndroid%2Fdata%2Fpkg.
		String[] mf = path.replaceAll("/storage/emulated/0/Android/data","").split("/");
		StringBuilder sb=new StringBuilder(Pp);
		for (int i = 0; i < mf.length; i++) {
			String nn=mf[i];
			if (nn.length()==0) continue;
			sb.append("%2F").append(nn);
		}
		return sb.toString();
	}
	
	// 真实路径转树Uri
	public static String changeToUri3(String path){
		// Gives a tree URI rooted at the folder itself, e.g. /storage/emulated/0/Android/data/pkg
		// gives ...tree/primary%3AAndroid%2Fdata%2Fpkg.
		return "content://com.android.externalstorage.documents/tree/primary%3A" + path.replace("/storage/emulated/0/","").replace("/","%2F");
	}
	
	//打开目录授权
	public static void startFor(String file,Activity activity, int requestCode) {
		 Uri mUri =  Uri.parse(changeToUri(file));
		 Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
         intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
         // The initial-location extra exists only from API 26, so older versions open the picker
         // at its default place.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           intent.putExtra("android.provider.extra.INITIAL_URI", mUri);
         }
         activity.startActivityForResult(intent, requestCode);
	}
	
	//打开Android/data目录
	public static void startForRoot(Activity activity,int requestCode){
	String uri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";

// The tree DocumentFile is built only to supply its URI as the picker's starting place.
DocumentFile mf = DocumentFile.fromTreeUri(activity, Uri.parse(uri));

Intent intent =new Intent("android.intent.action.OPEN_DOCUMENT_TREE");//集成系统的文件管理器
// setFlags replaces any earlier flags, unlike addFlags in startFor; the chosen folder comes back
// in onActivityResult for saveAuth.
intent.setFlags(
Intent.FLAG_GRANT_READ_URI_PERMISSION
|Intent.FLAG_GRANT_WRITE_URI_PERMISSION
|Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
|Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
);
// The picker opens at the Android/data tree URI.
intent.putExtra("android.provider.extra.INITIAL_URI",mf.getUri());
activity.startActivityForResult(intent,requestCode);	
	}
}
