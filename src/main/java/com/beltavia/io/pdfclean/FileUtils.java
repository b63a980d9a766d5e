/*
 * Static helpers that move bytes between streams, byte arrays, strings and files, plus close,
 * disconnect and delete helpers that log a warning instead of throwing. Every stream copy or write
 * ends in copyBuffered or writeBytes, which close the destination in a finally block and leave the
 * source open, so callers still own their input streams. A null charset name means the platform
 * default. moveFile is built from deleteOrThrow, ensureDirectory and copyFile, in that order.
 */
package com.beltavia.io.pdfclean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
	private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);
	private static final int BUFFER_SIZE = 1024 * 64; // 64 kb
	private static final int MAX_BUFFER_SIZE = 1024 * 1024; // 1 mb
	
	private FileUtils(){
	}
	
	/**
	 * Uses the 64 KiB default buffer; dst is closed afterwards, src is not.
	 */
	public static void copy(InputStream src, OutputStream dst) throws IOException{
		copyBuffered(src, dst, BUFFER_SIZE);
	}
	
	// Copies src to dst and closes dst afterwards; the buffer size is kept within sane bounds.
	public static void copyBuffered(InputStream src, OutputStream dst, int bufferSize) throws IOException{
		try{
			// Out-of-range sizes are clamped rather than rejected: 0 or -5 becomes 65,536 bytes,
			// and 2,000,000 becomes 1,048,576.
			if (bufferSize <= 0){
				bufferSize = BUFFER_SIZE;
			}
			if (bufferSize > MAX_BUFFER_SIZE){
				bufferSize = MAX_BUFFER_SIZE;
			}
			byte[] ba = new byte[bufferSize];
			int rd;
			while ((rd = src.read(ba)) > 0){
				dst.write(ba, 0, rd);
			}
			// Flushes before the close in finally so buffered data reaches the target; a failed
			// close is only logged, so the copy still returns normally.
			dst.flush();
		} finally {
			if (dst != null){
				try {
					dst.close();
				} catch (Exception e) {
					LOG.warn("failed to close dst output stream", e);
				}
			}
		}
	}
	
	/**
	 * Buffers all of src in memory; src is left open for the caller.
	 */
	public static byte[] readBytes(InputStream src) throws IOException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(src, bos);
		return bos.toByteArray();
	}
	
	public static  String readString(InputStream src, String charSet) throws IOException{
		byte[] bytes = readBytes(src);
		return bytesToString(bytes, charSet);
	}
	
	/**
	 * Opening the FileOutputStream creates or truncates dstFile before any byte is read; copy
	 * closes it.
	 */
	public static void copyToFile(InputStream src, File dstFile) throws IOException{
		copy(src, new FileOutputStream(dstFile));
	}
	
	/**
	 * dst is closed in every case, including when write or flush throws; that exception still
	 * propagates.
	 */
	public static void writeBytes(byte[] bytes, OutputStream dst) throws IOException{
		try{
			dst.write(bytes);
			dst.flush();
		} finally {
			if (dst != null){
				try {
					dst.close();
				} catch (Exception e) {
					LOG.warn("failed to close dst output stream", e);
				}
			}
		}
	}
	
	/**
	 * A null charSet decodes with the platform default charset; an unknown name throws
	 * UnsupportedEncodingException.
	 */
	public static String bytesToString(byte[] bytes, String charSet) throws UnsupportedEncodingException{
		if (charSet == null){
			return new String(bytes);
		} else {
			return new String(bytes, charSet);
		}
	}
	
	public static void writeBytesToFile(byte[] bytes, File dstFile) throws IOException{
		writeBytes(bytes, new FileOutputStream(dstFile));
	}
	
	public static void writeString(String s, OutputStream dst, String charSet) throws IOException{
		writeBytes(stringToBytes(s, charSet), dst);
	}
	
	public static byte[] stringToBytes(String str, String charSet) throws UnsupportedEncodingException{
		if (charSet == null){
			return str.getBytes();
		} else {
			return str.getBytes(charSet);
		}
	}
	
	public static void writeStringToFile(String s, File dstFile, String charSet) throws IOException{
		byte[] ba = stringToBytes(s, charSet);
		writeBytesToFile(ba, dstFile);
	}
	
	/**
	 * Sizes the array from f.length() and keeps reading until that many bytes are filled, because
	 * a single read may return fewer bytes than requested.
	 */
	public static byte[] readFile(File f) throws IOException{
		FileInputStream fis = null;
		try{
			int size = (int)f.length();
			byte[] b = new byte[size];
			fis = new FileInputStream(f);
			for (int offset = 0; offset < size; offset += fis.read(b, offset, size - offset)) {
			}
			return b;
		} finally {
			if (fis != null){
				try {
					fis.close();
				} catch (Exception e) {
					LOG.warn("failed to close src file input stream: " + f.getAbsolutePath(), e);
				}
			}
		}
	}
	
	public static String readFileAsString(File f, String charSet) throws IOException{
		byte[] ba = readFile(f);
		return bytesToString(ba, charSet);
	}
	
	/**
	 * copyBuffered closes fos itself; this finally block closes fis, which copyBuffered leaves
	 * open, including when opening dst fails after src was opened.
	 */
	public static void copyFile(File src, File dst) throws IOException{
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try{
			fis = new FileInputStream(src);
			fos = new FileOutputStream(dst);
			copyBuffered(fis, fos, BUFFER_SIZE);
		} finally {
			if (fis != null){
				try {
					fis.close();
				} catch (Exception e) {
					LOG.warn("failed to close src file input stream: " + src.getAbsolutePath(), e);
				}
			}
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e) {
					LOG.warn("failed to close dst file input stream: " + dst.getAbsolutePath(), e);
				}
			}
		}
	}
	
	/**
	 * The close helpers catch Throwable and only log, so they can run in finally blocks without
	 * replacing an earlier exception; null arguments are ignored.
	 */
	public static void closeInput(InputStream is){
		if (is != null){
			try {
				is.close();
			} catch (Throwable e) {
				LOG.warn("failed to close input stream", e);
			}
		}
	}
	
	public static void closeOutput(OutputStream os){
		if (os != null){
			try {
				os.close();
			} catch (Throwable e) {
				LOG.warn("failed to close output stream", e);
			}
		}		
	}
	
	public static void closeConnection(Connection connection){
		try {
			if (connection != null && !connection.isClosed()){
				connection.close();
			}
		} catch (Throwable e) {
			LOG.warn("failed to close sql connection", e);
		}
	}
	
	public static void closeStatement(Statement s){
		if (s != null){
			try {
				s.close();
			} catch (Throwable e) {
				LOG.warn("failed to close statement", e);
			}
		}
	}
	
	public static void closeResultSet(ResultSet rs){
		if (rs != null){
			try {
				rs.close();
			} catch (Throwable e) {
				LOG.warn("failed to close ResultSet", e);
			}
		}
	}	
	
	public static void disconnectQuietly(HttpURLConnection conn){
		if (conn != null){
			try {
				conn.disconnect();
			} catch (Throwable e) {
				LOG.warn("failed to disconnect http url connection", e);
			}
		}		
	}
	
	/**
	 * Never throws: a null or missing file does nothing, and a false return from delete is only
	 * logged.
	 */
	public static void deleteQuietly(File f){
		try{
			if (f != null && f.exists()){
				if (!f.delete()){
					LOG.warn("failed to delete file '{}' (delete method returned false)", f);
				}
			}
		} catch (Throwable e) {
			LOG.warn("failed to delete file '" + f + "' .", e);
		}
	}
	
	public static void deleteOrThrow(File f) throws Exception{
		if (f.exists()){
			if (!f.delete()){
				throw new Exception("delete method returned false (unknown reason), file: '" + f.getAbsolutePath() + "'");
			}
		}
	}
	
	public static void deleteRecursively(File f) throws Exception{
		// Children are deleted first because File.delete fails on a non-empty directory; if
		// listFiles returns null the children are skipped and the final delete then throws.
		if (f.isDirectory()){
			File[] childs = f.listFiles();
			if (childs != null){
				for (int i = 0; i < childs.length; i++){
					deleteRecursively(childs[i]);
				}
			}
		}
		deleteOrThrow(f);
	}
	
	/**
	 * Copy-then-delete move: dst is deleted first so copyFile writes a fresh file, missing parent
	 * directories are created, and src is deleted only after the copy returns, so a failed copy
	 * leaves src in place.
	 */
	public static void moveFile(File src, File dst) throws Exception{
		deleteOrThrow(dst);
		ensureDirectory(dst.getAbsoluteFile().getParentFile());
		copyFile(src, dst);
		deleteOrThrow(src);
	}
	
	/**
	 * Accepts an existing directory, throws if the path exists as a regular file, and otherwise
	 * creates it together with all missing parents.
	 */
	private static void ensureDirectory(File dir) throws Exception{
		if (dir.exists()){
			if (!dir.isDirectory()){
				throw new Exception("not a directory: '" + dir.getAbsolutePath() + "'");
			}
		} else {
			if (!dir.mkdirs()){
				throw new Exception("failed to create dir '" + dir.getAbsolutePath() + "' (method mkdirs returned false)");
			}
		}
	}
}
