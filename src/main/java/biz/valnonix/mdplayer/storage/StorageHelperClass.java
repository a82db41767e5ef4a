package biz.valnonix.mdplayer.storage;

import android.os.Environment;

import biz.valnonix.mdplayer.MDPlayerApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class StorageHelperClass
{
	private static final String APP_DATA_FOLDER = "/Android/data/";

	/**
	 * The primary external storage, then each removable volume, each listed once. The app's
	 * external files dirs have a null entry for a volume that is not mounted; a removable root is
	 * the part of its entry before "/Android/data/".
	 */
	static List<StorageVolume> getStorages()
	{
		List<StorageVolume> storages = new ArrayList<>();
		File[] appDirs = MDPlayerApplication.getInstance().getExternalFilesDirs(null);

		for (int i = 0; i < appDirs.length; i++) {
			if (appDirs[i] == null) {
				continue;
			}
			StorageVolume storage;
			if (i == 0) {
				storage = new StorageVolume(Environment.getExternalStorageDirectory(), Environment.isExternalStorageRemovable());
			} else {
				String path = appDirs[i].getPath();
				int end = path.indexOf(APP_DATA_FOLDER);
				storage = new StorageVolume(end > 0 ? new File(path.substring(0, end)) : appDirs[i], true);
			}
			boolean listed = false;
			for (StorageVolume s : storages) {
				listed |= s.file.equals(storage.file);
			}
			if (!listed) {
				storages.add(storage);
			}
		}

		return storages;
	}

	static class StorageVolume
	{
		final File file;
		private final boolean removable;

		StorageVolume(File file, boolean removable)
		{
			this.file = file;
			this.removable = removable;
		}

		boolean isRemovable()
		{
			return this.removable;
		}
	}
}
