package com.symevio.mutidownload.downloader;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into saveDir, under the last path segment of its URL, in threadNum byte ranges
 * (HTTP Range requests), each on a thread of its own.
 */
public class FileDownloader {
	private static final int PROGRESS_INTERVAL_MS = 200;
	private static final int BUFFER_SIZE = 8192;

	private final String downloadUrl;
	private final File saveFile;
	private final int threadNum;
	private volatile boolean exit;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) {
		this.downloadUrl = downloadUrl;
		this.saveFile = new File(saveDir, Uri.parse(downloadUrl).getLastPathSegment());
		this.threadNum = threadNum;
	}

	/** Stops the download: the parts stop at their next read and onSuccess is not called. */
	public void exit() {
		exit = true;
	}

	/**
	 * Downloads the file, reporting the bytes done every PROGRESS_INTERVAL_MS and once more at the
	 * end, then calls onSuccess unless exit() was called.
	 */
	public void download(DownloadProgressListener<File> listener) throws IOException, InterruptedException {
		int fileSize = fileSize();
		saveFile.getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(saveFile, "rw")) {
			// Sizing the file first lets each part seek to its own offset and write there while
			// the others write too.
			file.setLength(fileSize);
		}
		// Rounds up so the ranges cover every byte. For example, 10 bytes on 3 threads gives a
		// block of 4 and the ranges 0-3, 4-7 and 8-9.
		int blockSize = (fileSize + threadNum - 1) / threadNum;
		PartThread[] parts = new PartThread[threadNum];
		for (int i = 0; i < threadNum; i++) {
			// Math.min ends the last range at fileSize - 1. With more threads than bytes a range
			// can start past the end (2 bytes on 3 threads gives 0-0, 1-1 and 2-1), and that part
			// returns at once.
			parts[i] = new PartThread(i * blockSize, Math.min(fileSize, (i + 1) * blockSize) - 1);
			parts[i].start();
		}
		boolean finished = false;
		while (!exit && !finished) {
			finished = true;
			int downloadSize = 0;
			for (PartThread part : parts) {
				// A part that has ended is counted whole in this pass. So the pass that finds
				// every part ended reports the final total before the loop stops.
				finished &= !part.isAlive();
				downloadSize += part.downloadSize;
			}
			// 100L keeps downloadSize * 100 from overflowing int on files above about 21 MB.
			// fileSize() never returns 0, so the division is safe.
			listener.onDownloadSize(downloadSize, fileSize, (int) (downloadSize * 100L / fileSize));
			if (!finished) {
				Thread.sleep(PROGRESS_INTERVAL_MS);
			}
		}
		// The join also waits for parts stopped by exit(). Only the first error found is thrown.
		for (PartThread part : parts) {
			part.join();
			if (part.error != null) {
				throw part.error;
			}
		}
		if (!exit) {
			listener.onSuccess(saveFile);
		}
	}

	private int fileSize() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
		try {
			conn.setRequestMethod("HEAD");
			int size = conn.getContentLength();
			// getContentLength() is -1 when the server gives no length. Such an answer, or an
			// empty file, cannot be split into ranges.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || size <= 0) {
				throw new IOException("No file to download at " + downloadUrl + ": HTTP " + conn.getResponseCode());
			}
			return size;
		} finally {
			conn.disconnect();
		}
	}

	/** Downloads the bytes from start to end, both included, into their place in the file. */
	private class PartThread extends Thread {
		private final int start;
		private final int end;
		/**
		 * Written by this part's thread and read by the progress loop in download().
		 */
		volatile int downloadSize;
		volatile IOException error;

		PartThread(int start, int end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			// An empty range happens when there are more threads than bytes.
			if (start > end) {
				return;
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				// Only 206 means the range was honoured. A 200 would send the whole file, which
				// would be written starting at this part's offset.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					throw new IOException("No byte range served from " + downloadUrl + ": HTTP " + conn.getResponseCode());
				}
				// Each part has its own RandomAccessFile, so the parts' file pointers do not move
				// each other.
				try (InputStream in = conn.getInputStream(); RandomAccessFile file = new RandomAccessFile(saveFile, "rw")) {
					file.seek(start);
					byte[] buffer = new byte[BUFFER_SIZE];
					int read;
					while (!exit && (read = in.read(buffer)) != -1) {
						file.write(buffer, 0, read);
						downloadSize += read;
					}
				}
				// A stream that ended early is an error. After exit() a short part is expected.
				if (!exit && downloadSize != end - start + 1) {
					throw new IOException("The byte range from " + start + " ended after " + downloadSize + " bytes");
				}
			} catch (IOException e) {
				error = e;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
