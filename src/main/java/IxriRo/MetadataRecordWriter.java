/*
 * Receiver for metadata records: each method accepts one record kind, as scalar fields plus
 * arrays. Kinds include columns, tables, indexes, keys, functions, procedures, statistics, limits,
 * sizes, schemas and result sets. Every method is void and declares no checked exception, so an
 * implementer can signal failure only with unchecked exceptions.
 */
package IxriRo;

public interface MetadataRecordWriter {
        void writeColumns(String tableName, int columnCount, String catalogName, int[] columnTypes, String[] columnNames,
             				  String[] typeNames,String[] remarks);

        void writeNullability(String columnName, int infoType, boolean[] flags);
        
    	/**
    	 * writeTable and writeFunctions declare identical parameter lists, so one implementation
    	 * can handle both.
    	 */
    	public void writeTable(String keySeq, String catalog, String schema, 
    			int codeType, long codeLen, String table, String code, int codeX, 
    			long codeStart, long codeRange, long codeEnd, int codeDims, int append, 
    			String moreInfo, boolean addMore, int []types);

		public void writeIndexes(String key, String catalog, String schema, boolean flag3, int[] data);
		public void writeKeys(String sql, String catalog, String schema, boolean flag, int[] types);
		public void writeFunctions(String keySeq, String catalog, String schema, 
    			int codeType, long codeLen, String table, String code, int codeX, 
    			long codeStart, long codeRange, long codeEnd, int codeDims, int append, 
    			String moreInfo, boolean addMore, int []types);
		/**
		 * The explicit public modifier on some methods changes nothing: every method in this
		 * interface is implicitly public and abstract either way.
		 */
		public void writeName(String catalog, int type, String name);
		public void writeCount(String catalog, int count, String keySeq);
		public void writeProcedures(String sql, String catalog, String schema,
				String table, int[] codes);
		public void writeSpecial(String sql, String catalog, String schema, String table,
				int scopeID, boolean scopeFlag, int[] codeSet);
		public void writeFlags(String key, String catalog, String schema, boolean flag3, int[] data);
		public void writeMessage(String catalog, int severity, String key, String details);

		void writeNames(String schema, String catalog, String key, int count, String[] names, int[] statuses);

		void writeProcedureColumns(String keySeq, String name, String expr, int vType, int dimensions,
        	int precision, long charCount, String typeName, String columnName, int codeType,
            long codeLen, long codeX, long codeStart,int codeRange,
            int codeEnd, String keySeq2, String[] vPartition2, boolean codeDims, int[] catalog2);
        
		void writeLimits(String tableName, String columnName, String type, long id, boolean result, int[] types);
		void writeSizes(String ids, String typeName, String description, long size, int recordType, int[] codes);
		/**
		 * Per-item values arrive as separate parallel arrays instead of one record object. The
		 * interface itself enforces no relation between count and the array lengths, so
		 * implementers must check them.
		 */
		void writeStats(String key, String catalog, String schema, int count, int[] types, long[] lengths, String[] names, String[] typeNames, int[] codes, long[] starts, long[] ranges, long[] ends,
				int[] dims, int[] appends, String[] infos, int[] flags);
		void writeSchema(String catalog, String schema);
		/**
		 * holdOpen, same, procName and procParam are arrays, unlike the scalar strings around
		 * them.
		 */
		void writeResultSet(String re1, String re2, String res, String filters, String execType,
 			boolean[] holdOpen, boolean[] same, String[] procName, String[] procParam, String re3);
	  }
