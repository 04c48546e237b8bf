// Stand-in for Google Play Games (in Google Play services): saved-game snapshots kept in a folder
// under the app's files dir. Per name: the data file (revision, description, bytes), a PNG cover
// and a ".conflict" file holding a commit made from a snapshot opened before another commit.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class Snapshots
{
	private static final int STATUS_INTERNAL_ERROR = 1;
	private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	private static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

	public static class OpenSnapshotResult extends Result
	{
		private final Snapshot mSnapshot;
		private final Snapshot mConflict;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflict)
		{
			super(statusCode);
			mSnapshot = snapshot;
			mConflict = conflict;
		}

		public Snapshot getSnapshot()
		{
			return mSnapshot;
		}

		public String getConflictId()
		{
			// Built from name and revision here; the real service hands out an opaque id.
			return mConflict == null ? null : conflictId(mSnapshot);
		}

		public Snapshot getConflictingSnapshot()
		{
			return mConflict;
		}
	}

	public static class CommitSnapshotResult extends Result
	{
		CommitSnapshotResult(int statusCode)
		{
			super(statusCode);
		}
	}

	public static class DeleteSnapshotResult extends Result
	{
		DeleteSnapshotResult(int statusCode)
		{
			super(statusCode);
		}
	}

	private final Random mRandom = new Random();

	private static String conflictId(Snapshot base)
	{
		return base.getMetadata().mName + "@" + base.getMetadata().mRevision;
	}

	private static File dir(GoogleApiClient client)
	{
		File dir = new File(client.getContext().getFilesDir(), "snapshots");
		dir.mkdirs();
		return dir;
	}

	private static Snapshot read(File dir, String name, String suffix) throws IOException
	{
		// The name becomes a file name unchecked; the real service accepts only 1 to 100 letters,
		// digits and "-._~".
		File file = new File(dir, name + suffix);
		if (!file.exists())
		{
			return null;
		}
		File cover = new File(dir, name + ".png");
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			return new Snapshot(new SnapshotMetadata(name, in.readLong(), in.readUTF(), cover.exists() ? Uri.fromFile(cover) : null), in.readAllBytes());
		}
	}

	private static void write(File file, long revision, String description, byte[] data) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			out.writeLong(revision);
			out.writeUTF(description);
			out.write(data);
		}
	}

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create)
	{
		File dir = dir(client);
		try
		{
			Snapshot snapshot = read(dir, name, "");
			if (snapshot == null && create)
			{
				write(new File(dir, name), mRandom.nextLong(), "", new byte[0]);
				snapshot = read(dir, name, "");
			}
			if (snapshot == null)
			{
				return new PendingResult<>(new OpenSnapshotResult(STATUS_SNAPSHOT_NOT_FOUND, null, null));
			}
			Snapshot conflict = read(dir, name, ".conflict");
			return new PendingResult<>(new OpenSnapshotResult(conflict == null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, snapshot, conflict));
		}
		catch (IOException e)
		{
			return new PendingResult<>(new OpenSnapshotResult(STATUS_INTERNAL_ERROR, null, null));
		}
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		File dir = dir(client);
		SnapshotMetadata metadata = snapshot.getMetadata();
		try
		{
			// When another commit came after this snapshot was opened, that one stays and this one
			// is kept as the conflict the next open reports.
			Snapshot stored = read(dir, metadata.mName, "");
			boolean conflict = stored != null && stored.getMetadata().mRevision != metadata.mRevision;
			write(new File(dir, metadata.mName + (conflict ? ".conflict" : "")), conflict ? metadata.mRevision : mRandom.nextLong(), change.mDescription != null ? change.mDescription : metadata.mDescription, snapshot.getSnapshotContents().readFully());
			if (change.mCoverImage != null)
			{
				try (FileOutputStream out = new FileOutputStream(new File(dir, metadata.mName + ".png")))
				{
					change.mCoverImage.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			return new PendingResult<>(new CommitSnapshotResult(GamesStatusCodes.STATUS_OK));
		}
		catch (IOException e)
		{
			return new PendingResult<>(new CommitSnapshotResult(STATUS_INTERNAL_ERROR));
		}
	}

	// Keeps the chosen snapshot's data as the new revision, drops the conflict and reopens.
	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		File dir = dir(client);
		SnapshotMetadata metadata = snapshot.getMetadata();
		File conflict = new File(dir, metadata.mName + ".conflict");
		try
		{
			Snapshot stored = read(dir, metadata.mName, "");
			if (stored == null || !conflict.exists() || !conflictId.equals(conflictId(stored)))
			{
				return new PendingResult<>(new OpenSnapshotResult(STATUS_SNAPSHOT_CONFLICT_MISSING, null, null));
			}
			write(new File(dir, metadata.mName), mRandom.nextLong(), metadata.mDescription, snapshot.getSnapshotContents().readFully());
			conflict.delete();
		}
		catch (IOException e)
		{
			return new PendingResult<>(new OpenSnapshotResult(STATUS_INTERNAL_ERROR, null, null));
		}
		return open(client, metadata.mName, false);
	}

	public synchronized PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata)
	{
		File dir = dir(client);
		new File(dir, metadata.mName + ".conflict").delete();
		new File(dir, metadata.mName + ".png").delete();
		return new PendingResult<>(new DeleteSnapshotResult(new File(dir, metadata.mName).delete() ? GamesStatusCodes.STATUS_OK : STATUS_SNAPSHOT_NOT_FOUND));
	}
}
