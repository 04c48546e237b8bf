// Stand-in for the AWS Kinesis Firehose recorder (analytics upload): the Firehose service can't be
// had, so a local file stands for it. saveRecord keeps each record, Base64 on its own line, in
// <directory>/<stream>.records; submitAllRecords appends the kept records, one a line, to
// <directory>/<stream>.delivered and empties the store.
package com.amazonaws.mobileconnectors.kinesis.kinesisrecorder;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;

public class KinesisFirehoseRecorder
{
	private static final String PENDING = ".records";
	private final File mDirectory;

	/**
	 * The region and credentials are ignored here, whereas the real recorder uses them to reach
	 * Firehose.
	 */
	public KinesisFirehoseRecorder(File directory, Regions region, AWSCredentialsProvider credentialsProvider)
	{
		mDirectory = directory;
		mDirectory.mkdirs();
	}

	public synchronized void saveRecord(String record, String streamName)
	{
		append(new File(mDirectory, streamName + PENDING), Base64.getEncoder().encodeToString(record.getBytes(StandardCharsets.UTF_8)) + "\n");
	}

	public synchronized void submitAllRecords()
	{
		File[] pending = mDirectory.listFiles((dir, name) -> name.endsWith(PENDING));
		for (File file : pending)
		{
			String stream = file.getName().substring(0, file.getName().length() - PENDING.length());
			try
			{
				StringBuilder records = new StringBuilder();
				for (String line : Files.readAllLines(file.toPath()))
					records.append(new String(Base64.getDecoder().decode(line), StandardCharsets.UTF_8)).append('\n');
				append(new File(mDirectory, stream + ".delivered"), records.toString());
			}
			catch (IOException e)
			{
				throw new AmazonClientException("Reading the records of " + stream + " failed", e);
			}
			file.delete();
		}
	}

	private static void append(File file, String text)
	{
		try
		{
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			throw new AmazonClientException("Writing " + file + " failed", e);
		}
	}
}
