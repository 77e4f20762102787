package com.symevio.mutidownload.downloader;

public class FileDownloadManager {

}
