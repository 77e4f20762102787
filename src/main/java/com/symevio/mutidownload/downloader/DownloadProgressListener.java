package com.symevio.mutidownload.downloader;

public interface DownloadProgressListener<T> {
	public void onDownloadSize(int downloadSize, int totalSize,int progress);
	public void onSuccess(T t);
}
