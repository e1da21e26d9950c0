package com.renratia.utils;

import android.app.Activity;

import com.renratia.Logging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileManager
{
	private static final String TAG = FileManager.class.getSimpleName();

	/**
	 * Returns true when the asset is found copied under the files directory afterwards; failures
	 * of single files inside copyAssets are only logged.
	 */
	public static Boolean copyAssetToInternalStorage(String assetPath)
	{
		Boolean copied = false;

		Logging.log(TAG, String.format("copyAssetToInternalStorage(%s)", assetPath));

		try
		{
			copyAssets(assetPath, UnityPlayer.currentActivity);
			copied = new File(UnityPlayer.currentActivity.getFilesDir(), assetPath).exists();
		}
		catch (Exception ex)
		{
			Logging.log(TAG, "Exception while copying assets.");
		}

		return copied;
	}

	/**
	 * destFolder is the path the asset is copied to; true when it is found there afterwards.
	 */
	public static Boolean copyAssetToDestination(String assetPath, String destFolder)
	{
		Boolean copied = false;

		Logging.log(TAG, String.format("copyAssetToDestination(%s, %s)", assetPath, destFolder));

		try
		{
			copyAssets(assetPath, UnityPlayer.currentActivity, destFolder);
			copied = new File(destFolder).exists();
		}
		catch (Exception ex)
		{
			Logging.log(TAG, "Exception while copying assets.");
		}

		return copied;
	}

	private static boolean copySingleAsset(String fileName,
	                                       Boolean overwrite,
	                                       Activity activity,
	                                       String destFolder)
	{
		final String DEST_FILE_PATH = activity.getFilesDir().getAbsolutePath();
		// Ensures a leading separator so that joining it to the files directory path gives one
		// separator, e.g. "a/b.txt" becomes "/a/b.txt".
		final String LOCAL_FILE = fileName.startsWith(File.separator) ? fileName : File.separator + fileName;

		if (null == destFolder)
		{
			destFolder = DEST_FILE_PATH + LOCAL_FILE;
		}

		Logging.log(TAG, "copySingleAssets. destFolder: " + destFolder + ", fileName: " + LOCAL_FILE + ", destFolder: " + destFolder);

		File file = new File(destFolder);
		if (file.exists())
		{
			// With overwrite false an existing file counts as success and is left untouched;
			// copyAssets always passes true.
			if (!overwrite)
			{
				Logging.log(TAG, "File already exists, returning true");
				return true; // no error.
			}
			else
			{
				file.delete(); // remove the old file: will be overwritten.
			}
		}

		// NOTE: the above mechanism sems poised for failure; however as we are explicitly overwriting the existing files
		// on the file system, this is an acceptable optimistic approach.

		final Boolean copied = copyFile(fileName, destFolder, activity);

		if (!copied)
		{
			Logging.log(TAG, "Failed to copy file from internal storage. Return null.");
		}

		return copied;
	}

	private static void copyAssets(String path, Activity activity, String destFolder)
	{
		Logging.log(TAG, String.format("copyAssets(%s, activity, %s)", path, (destFolder == null ? "null" : destFolder)));

		// Remove beginning separator
		if (path.startsWith(File.separator))
		{
			path = path.substring(1);
		}

		// Remove trailing separator
		if (path.endsWith(File.separator))
		{
			path = path.substring(0, path.lastIndexOf(File.separator));
		}

		Logging.log(TAG, String.format("copyAssets() -> Asset relative path set to: %s", path));

		// Anything that cannot be opened as an asset is treated as a directory, and that includes
		// paths that do not exist.
		if (isDirectory(path, activity))
		{
			// For a relative asset path this creates nothing, since createDirectoryTree only makes
			// pieces whose path contains the package name.
			createDirectoryTree(path, activity); // The target location will be a file, but, this might be a directory.

			String assets[] = null;
			try
			{
				assets = activity.getAssets().list(path);
				for (String file : assets)
				{
					// Copy each entry of the asset directory, recursing into subdirectories
					String assetLocalPath = path + File.separator + file;

					Logging.log(TAG, String.format("copyAssets() -> copying asset at %s", assetLocalPath));

					copyAssets(assetLocalPath, activity, destFolder);
				}
			}
			catch (Exception ex)
			{
				Logging.log(TAG, "Something just happened.");
			}
		}
		else
		{
			// NOTE: if this is not a directory then it is a file -- assuming that we won't be trying to create files without extension.
			copySingleAsset(path, true, activity, destFolder);
		}
	}

	private static void copyAssets(String path, Activity activity)
	{
		copyAssets(path, activity, null);
	}

	// copyFile will only handle copying of a single asset to a single location
	// - it does NOT handle hierarchies of assets.
	private static Boolean copyFile(String fileName, String targetPath, Activity activity)
	{
		InputStream in = null;
		OutputStream out = null;
		Boolean success;

		// NOTE: in this method, sources always refer to assets, never to files on the filesystem.

		// NOTE: creating the tree without filename is not a mistake.
		createDirectoryTree(targetPath, activity);

		Logging.log(TAG, String.format("FileManager.copyFile(%s, %s, %s)", fileName, targetPath, activity.getClass().getName()));

		try
		{
			in = activity.getAssets().open(fileName);
			// FileOutputStream truncates an existing file, so the delete earlier is not needed for
			// a correct result.
			out = new FileOutputStream(new File(targetPath));

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}

			out.flush();
			success = new Boolean(true);

		}
		catch(IOException e)
		{
			Logging.logError(TAG, "Exception while copying file", e);
			success = new Boolean(false);
		}
		finally
		{
			try
			{
				if (null != in)
				{
					in.close();
					in = null;
				}
			}
			catch(Exception e){}
			
			try
			{
				if (null != out)
				{
					out.close();
					out = null;
				}
			}
			catch(IOException e){}
		}

		return success;
	}

	private static void createDirectoryTree(String path, Activity activity)
	{
		// Check if path is describing the tree from the file, if that is the case then
		// we have to trim the filename part from the directory path.
		final String directoryPath = path.lastIndexOf(File.separator) > 0 ? path.substring(0, path.lastIndexOf(File.separator)) : path;

		// If the given directory is not exists, creates it.
		String[] PathSplitted = directoryPath.split(File.separator);
		String PathPiece = "";

		for(String Piece : PathSplitted)
		{
			// The leading empty piece from an absolute path gives "/", then each later piece adds
			// "/name".
			PathPiece += File.separator+Piece;
			// Only prefixes containing the package name are created, which keeps mkdir off system
			// folders above the app directory; mkdir makes one level per step, so order matters.
			if (PathPiece.contains(activity.getPackageName()) )
			{
				File CurDir = new File(PathPiece);
				if(!(Piece.trim().length() > 0) || CurDir.exists() )
				{
					Logging.log(TAG, CurDir.getAbsolutePath() + " already exists.");
					continue;
				}

				Logging.log(TAG, CurDir.getAbsolutePath() + " didnt exist. Creating it...");
				CurDir.mkdir();
			}
		}
	}

	/**
	 * Opening the path works only for files, so a failed open is read as a directory.
	 */
	private static Boolean isDirectory(String path, Activity activity)
	{
		Boolean isDirectory = true;
		InputStream inputStream = null;

		try
		{
			inputStream = activity.getResources().getAssets().open(path);

			// NOTE: if it succeeds however, this is (likely) a file, not a directory.
			isDirectory = false;
		}
		catch (Exception ex)
		{
			isDirectory = true;
		}
		finally
		{
			try
			{
				if (null != inputStream)
				{
					inputStream.close();
					inputStream = null;
				}
			}
			catch(Exception ex)
			{
				//NOTE: We don't care about this. Keep pushing along.
			}
		}

		return isDirectory;
	}
}
