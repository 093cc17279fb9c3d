/*
 * Appends UTF-8 log lines to one file and rolls it once its tracked size reaches maxSize. Before
 * such a write it deletes the oldest matching files if maxFiles is positive, closes the writer,
 * passes the path to StringUtils.rollOver and reopens a fresh file. Every file operation holds the
 * inherited lock. Size is tracked as the on-disk length at the last open, flush or close, plus the
 * bytes buffered since.
 */
package IxriRo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.Vector;

class RollingFileWriter extends FileLogWriter {

	/**
	 * Zero or negative disables rolling; a maxFiles of zero or less disables deleting old files.
	 */
	private long maxSize;
	private int maxFiles;

	private long currentSize;
	/**
	 * Counts only message bytes written since the last open or flush, not line separators, so the
	 * size compared with maxSize runs slightly under the real one.
	 */
	private long bytesWritten;
	
	private String filePattern;

	private final static int MAX_BUFFER_BYTES = 512000;
	
	BufferedWriter writer = null;
	
	public RollingFileWriter(String path, String level, long maxSize, int maxFiles, Vector vFilters) {
		super(path, level, vFilters);
		this.maxSize = maxSize;
		this.maxFiles = maxFiles;
		if (this.maxFiles == 1) {
			// a single file is treated as two
			this.maxFiles = 2;
		}

		this.currentSize = 0;
		this.bytesWritten = 0;
	}
	
	@Override
	protected void openFile() throws Exception {
		synchronized (lock) {

			if(writer==null){
				// The file is opened in append mode, so currentSize starts from whatever the file
				// already holds.
				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(this.filePath, true),"UTF-8");
				writer = new BufferedWriter(osw);
				
				
				currentSize = new File(this.filePath).length();
				bytesWritten = 0;
			}		
		}
	}

	@Override
	protected void writeLine(int logLevel, String message, boolean immediateFlush)
			throws Exception {
		synchronized (lock) {
			if (writer != null) {
				if(message!=null){

					// check rolling is needed here
					rotateIfNeeded();
					writer.write(message);
					writer.write(StringUtils.getProperty("line.separator", "\r\n"));
					bytesWritten += StringUtils.getBytes(message).length;

					// flush only when either immediate or byte threshold is exceeded
					if (immediateFlush || bytesWritten > MAX_BUFFER_BYTES) {
						// After a flush the disk length is exact, so it replaces the estimate and
						// the buffered count starts again.
						writer.flush();
						bytesWritten = 0;
						currentSize = new File(this.filePath).length();
					}
				}
			}
		}
	}

	@Override
	protected void closeFile() throws Exception {
		synchronized (lock) {
			if (writer != null) {
				writer.close();
			}
			currentSize = new File(this.filePath).length();
			bytesWritten = 0;
			writer = null;
		}
	}

	protected void rotateIfNeeded() throws Exception {
		// no rolling requested
		if (maxSize <= 0)
			return;

		// The check runs before each write, so one line can carry the file past maxSize; e.g.
		// maxSize 1000 and 990 bytes so far: a 20-byte line still goes in, and the next write
		// rolls.
		if ((bytesWritten + currentSize) >= maxSize) {
			// do file cleaning if requested
			if (maxFiles > 0) {
				deleteOldFiles();
			}

			// close the writer
			closeFile();

			StringUtils.rollOver(filePath);

			// create new writer
			openFile();
		}
	}

	private void deleteOldFiles() throws EngineException {
		String dir = StringUtils.getDirectory(this.filePath);
		String[] fileNames = null;
		Timestamp[] dateArray = null;
		int tmpDateInd = 0;
		Timestamp tmpDate;

		File[] logFiles;

		try {
			logFiles = StringUtils.listFiles(dir, toFilePattern());
		} catch (Exception e) {
			throw new EngineException("", StringUtils.getMessage(e), e);
		}
		if (logFiles == null) {
			return;
		}

		int counOfFiles = logFiles.length;
		// Nothing is deleted while fewer than maxFiles files match the pattern.
		if (counOfFiles < this.maxFiles){
			return;
		}
		
		fileNames = new String[counOfFiles];
		dateArray = new Timestamp[counOfFiles];
		String live = new File(this.filePath).getAbsolutePath();
		for (int count = 0; count < counOfFiles; count++) {
			fileNames[count] = logFiles[count].getAbsolutePath();
			// the live file is the newest, whatever its time stamp
			dateArray[count] = new Timestamp(fileNames[count].equals(live) ? Long.MAX_VALUE : logFiles[count].lastModified());
		}

		// sorting
		for (int count = 1; count < counOfFiles; count++) {
			// Insertion sort by time stamp, ascending, swapping names in step, so index 0 ends as
			// the oldest and the live file ends last.
			tmpDateInd = count;
			for (int innerCount = count; innerCount > 0; innerCount--) {
				if (dateArray[tmpDateInd].compareTo(dateArray[innerCount - 1]) < 0) {
					tmpDate = dateArray[tmpDateInd];
					dateArray[tmpDateInd] = dateArray[innerCount - 1];
					dateArray[innerCount - 1] = tmpDate;

					String tmpFileName = fileNames[tmpDateInd];
					fileNames[tmpDateInd] = fileNames[innerCount - 1];
					fileNames[innerCount - 1] = tmpFileName;

					tmpDateInd = innerCount - 1;
				}
			}
		}

		// now delete the old files
		for (int count = 0; count <= (counOfFiles - this.maxFiles); count++) {
			StringUtils.deleteFile(fileNames[count]);
		}
	}

	/**
	 * Builds the listing pattern once and caches it: each '.' in the base name becomes '*.', so
	 * app.log gives app*.log.
	 */
	private String toFilePattern() throws Exception {
		if (filePattern == null) {
			String baseName = StringUtils.getFileName(this.filePath);
			StringBuilder fPattern = new StringBuilder();

			for (int charNumb = 0; charNumb < baseName.length(); charNumb++) {

				if ('.' == baseName.charAt(charNumb)) {
					fPattern.append("*.");
				} else {
					fPattern.append(baseName.charAt(charNumb));
				}
			}

			filePattern = fPattern.toString();
		}
		return filePattern;
	}
}
