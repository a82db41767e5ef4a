/*
 * Gathers storage roots with display labels, locates files by folder walks or through Storage
 * Access Framework document trees, deletes them directly or via a tree, and checks or requests
 * write permission. getStoragePaths fills the static label map that getCustomStorageName reads, so
 * labels exist only after it runs. deleteWithSAF relies on findDocumentFileByFilePath to map a
 * plain path onto a tree URI.
 */
package biz.valnonix.mdplayer.storage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class StorageUtils
{
	static final String NO_MEDIA_FILE = ".nomedia";
	public static final String ROOT_FOLDER = "/";

	private static final String DEVICE_STORAGE = "Device Storage";
	private static final String SD_CARD = "Removable Storage";

	/**
	 * Label cache keyed by storage root; getStoragePaths adds entries and nothing removes them.
	 */
	private static final HashMap<File, String> mFileNamesMap = new HashMap<>();

	public static File[] getStoragePaths()
	{
		HashSet<File> storages = new HashSet<>();

		// The HashSet drops duplicate roots; for a repeated root the label written last wins.
		for (StorageHelperClass.StorageVolume storage : StorageHelperClass.getStorages()) {
			storages.add(storage.file);
			if (storage.isRemovable()) {
				mFileNamesMap.put(storage.file, SD_CARD);
			} else {
				mFileNamesMap.put(storage.file, DEVICE_STORAGE);
			}
		}

		// A /Removable folder, when it exists, is also listed as removable storage.
		File file = new File(ROOT_FOLDER, "Removable");

		if (file.exists()) {
			storages.add(file);
			mFileNamesMap.put(file, SD_CARD);
		}

		return storages.toArray(new File[storages.size()]);
	}

	/**
	 * Null for any file not recorded by an earlier getStoragePaths call.
	 */
	public static String getCustomStorageName(File file)
	{
		return mFileNamesMap.get(file);
	}

	public static HashSet<String> getAvailableStorageFolders()
	{
		File[] storagePaths = getStoragePaths();
		HashSet<String> folders = new HashSet<>();

		for (File file : storagePaths) {
			folders.add(file.getPath());
		}

		return folders;
	}

	public static boolean deleteFile(String filePath)
	{
		File file = new File(filePath);
		return file.delete();
	}

	/**
	 * Null for a null folder, a non-folder or no match; listFiles gives no order, so the result is
	 * whichever match the listing puts first.
	 */
	public static File getFirstArtworkFile(File imageFolder)
	{
		if (imageFolder != null && imageFolder.isDirectory()) {
			File[] files = imageFolder.listFiles(new ArtworkFilesFilenameFilter());
			if (files != null && files.length > 0) {
				return files[0];
			}
		}

		return null;
	}

	public static boolean pathHasNoMedia(String path)
	{
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);

			// A file or a missing path is checked from its parent folder upward, e.g.
			// /a/b/song.mp3 checks /a/b, then /a, then /.
			if (!file.isDirectory()) {
				file = file.getParentFile();
				if (file == null) {
					return false;
				}
			}

			NoMediaFilenameFilter noMediaFr = new NoMediaFilenameFilter();

			// Walk up to the root; an unreadable folder is skipped
			while (file != null) {
				File[] noMediaFiles = file.listFiles(noMediaFr);

				if (noMediaFiles == null || noMediaFiles.length <= 0) {
					file = file.getParentFile();
					continue;
				}

				return true;
			}
		}

		return false;
	}

	public static DocumentFile findDocumentFileByFilePath(Context context, Uri fileTreeUri, String filePath)
	{
		DocumentFile curDocumentFile = DocumentFile.fromTreeUri(context, fileTreeUri);
		// String.valueOf turns a null path into the text null; a path of just / splits into an
		// empty array and yields null.
		String[] partsOfThePath = String.valueOf(filePath).split("/");

		if (partsOfThePath == null || partsOfThePath.length == 0) {
			return null;
		}

		String rootFolderName = StorageUtils.getTreeDocumentName(fileTreeUri);
		int j = -1;

		// Only the first segment equal to the tree root name anchors the walk, e.g.
		// /mnt/X/Music/a.mp3 with root X resolves Music, then a.mp3.
		for (int i = 0; i < partsOfThePath.length; i++) {
			if (partsOfThePath[i].equals(rootFolderName)) {
				j = i;
				break;
			}
		}

		if (j == -1) {
			return null;
		}

		for (int i = j + 1; i < partsOfThePath.length; i++) {
			// Once a segment is not found the result stays null for the remaining segments.
			if (curDocumentFile != null) {
				curDocumentFile = curDocumentFile.findFile(partsOfThePath[i]);
			}
		}

		return curDocumentFile;
	}

	public static boolean deleteWithSAF(Context context, Uri fileTreeUri, File file)
	{
		DocumentFile df = StorageUtils.findDocumentFileByFilePath(context, fileTreeUri, file.getPath());
		if (df != null) {
			return df.delete();
		}
		return false;
	}

	/**
	 * Throws for a non-tree URI via checkTreeUri, so findDocumentFileByFilePath throws rather than
	 * returning null in that case.
	 */
	public static String getTreeDocumentName(Uri treeUri)
	{
		checkTreeUri(treeUri);
		String documentId = DocumentsContract.getTreeDocumentId(treeUri);
		// Drop the trailing separator of the tree document id
		return documentId.substring(0, documentId.length() - 1);
	}

	public static Intent createStorageAccessIntent(Context context, File file)
	{
		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		StorageVolume sv = sm.getStorageVolume(file);
		// A null directory asks for access to the whole volume.
		return sv.createAccessIntent(null);
	}

	private static void checkTreeUri(Uri treeUri)
	{
		if (!DocumentsContract.isTreeUri(treeUri)) {
			throw new RuntimeException("Wrong uri type: " + treeUri);
		}
	}

	public static boolean hasRWStoragePermission(@NonNull Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestWriteStoragePermission(@NonNull Fragment fragment, int requestCode)
	{
		fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	}

	public static void requestWriteStoragePermission(@NonNull Activity activity, int requestCode)
	{
		ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	}
}
