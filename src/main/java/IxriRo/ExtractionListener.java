package IxriRo;

/**
 * The events of an ArchiveReader extraction: the entry names, the start and end of each extracted
 * entry, its data, and errors. A listener sets cancel[0] to stop.
 */
public interface ExtractionListener {
  void onNames(String[] names, boolean[] cancel);

  void onFileStart(int index, boolean[] cancel);

  void onFileEnd(int index);

  void onError(String errorString, int errorCode, int objectIndex, String objectId, boolean[] cancel);

  void onData(byte[] data, String originalFileName, long offset, int cancel);
}
