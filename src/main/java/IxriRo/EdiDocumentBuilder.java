package IxriRo;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Builds EDI acknowledgment documents (TA1, 997/999 and CONTRL) from the
 * interchanges recorded while parsing.
 */

class EdiDocumentBuilder 
{
	private EdiSettings settings = null;

	/**
	 * Completed interchanges, in the order endInterchange was called. Every build method reads only the last
	 * one.
	 */
	private ArrayList<EdiInterchange> interchanges = new ArrayList<EdiInterchange>();
	
	/**
	 * Interchange being filled. It is null outside startInterchange/endInterchange, so the add methods and endInterchange
	 * throw NullPointerException there.
	 */
	private EdiInterchange currentInterchange = null;
	
	/**
	 * Counts segments written. buildX12Acks resets it for each transaction set; the EDIFACT
	 * builder works from a saved base value instead.
	 */
	private int segmentCount = 0;
	
	/**
	 * Replaced on each build call, so one document's text never carries over into the next.
	 */
	private StringBuilder output = null;
	
	/**
	 * Creates a new document builder using the given settings.
	 */
	public EdiDocumentBuilder( EdiSettings settings )
	{
		this.settings = settings;		
	}
	
	/**
	 * Creates a new EDI interchange, added to the list when endInterchange is called.
	 * @param isaRecord - the ISA record to be used in the interchange.
	 */
	public void startInterchange( Record isaRecord ) 
	{
		currentInterchange = new EdiInterchange();
		
		currentInterchange.open( isaRecord );
	}
	
	/**
	 * Finalizes the current EDI interchange; adds the completed interchange to the interchange
	 * collection.  The startInterchange method must have been called earlier.
	 * @param ieaRecord - The record to be used in closing the interchange.
	 */
	public void endInterchange( Record ieaRecord ) 
	{
		currentInterchange.close( ieaRecord );
		
		interchanges.add( currentInterchange );
		currentInterchange = null;
	}
	
	/**
	 * Adds a header value to the current EDI interchange.  The startInterchange
	 * method must have been called earlier.
	 */
	public void addHeader(Record record) 
	{
		currentInterchange.addHeader( record );
	}

	/**
	 * Adds an EDI detail to the current EDI interchange.  The startInterchange
	 * method must have been called earlier.
	 */
	public void addDetail(Record record) 
	{
		currentInterchange.addDetail( record );
	}

	/**
	 * Adds the summary information to the current EDI interchange. 
	 * The startInterchange method must have been called earlier.
	 */
	public void addSummary(Record record) 
	{
		currentInterchange.addSummary( record );
	}
	
	/**
	 * Adds the trailer information to the current EDI interchange. 
	 * The startInterchange method must have been called earlier.
	 */
	public void addTrailer(Record record) 
	{
		currentInterchange.addTrailer( record );
	}
	
	/**
	 * Adds an error object to the current EDI interchange.  The startInterchange
	 * method must have been called earlier.
	 */
	public void addItem(int errorNum, String pos, int compData, String comp, String subComp, String seg, String elem, int index, int subIndex, int errorCode) 
	{
		// Values are stored by position, not by parameter name: compData goes to segmentPosition,
		// comp to segmentId, subComp to componentData, seg to segmentError and elem to
		// elementError.
		ElementError err = new ElementError();
		
		err.errorNumber = errorNum;
		err.location = pos;
		err.segmentPosition = compData;
		err.segmentId = comp;
		err.componentData = subComp;
		err.segmentError = seg;
		err.elementError = elem;
		err.elementPosition = index;
		err.errorCode = errorCode;
		err.subIndex = subIndex;
		
		currentInterchange.addError( err );
	}
	
	/**
	 * Builds a TA1 interchange acknowledgment for the last interchange.
	 */
	public String buildInterchangeAck() 
	{
		// With no completed interchange there is nothing to acknowledge, so an empty string is returned.
		// The same holds for every build method.
		if ( interchanges.size() == 0 )
            return "";
		
		EdiInterchange lastInterchange = interchanges.get( interchanges.size() - 1 );
		
		String revNum = lastInterchange.getNoteCode();
		
		output = new StringBuilder();
				
		// TA1 fields: control number, date, time, the category derived from the note code, then
		// the note code itself.
		this.writeSegment( new String[] {
			"TA1",
			lastInterchange.getControlNumber(),
			lastInterchange.getDate(),
			lastInterchange.getTime(),
			ErrorCategoryMapper.categoryOf( revNum ),
			revNum
		} );
		
		return output.toString();
	}
	
	/**
	 * Builds a 997 X12 document that contains the results for all messages in
	 * the last interchange.
	 */
	public String buildAck997() 
	{
		return buildX12Acks( true );		
	}
	
	/**
	 * Builds a 999 X12 document that contains the results for all messages in
	 * the last interchange.
	 */
	public String buildAck999() 
	{
		return buildX12Acks( false );
	}
	
	/**
	 * Builds an EDIFACT CONTRL message that acknowledges only the interchange.
	 */
	public String buildContrl() 
	{
		return buildEdifactMessage( true );
	}
	
	/**
	 * Builds an EDIFACT CONTRL message that also reports each message.
	 */
	public String buildEdifact() 
	{
		return buildEdifactMessage( false );
	}
	
	private String buildEdifactMessage( boolean contrl ) 
	{
		if ( interchanges.size() == 0 ) 
			return "";
		
		EdiInterchange lastInterchange = interchanges.get(interchanges.size() - 1);

		output = new StringBuilder();
		
		TimePoint countSum = new TimePoint();			
		
		// The ten-character stamp is split into yyMMdd (first six) and HHmm (the rest) for the
		// date and time elements.
		String today = countSum.format( "yyMMddHHmm" );
		String interchangeKey = "1";
		
		
		// Service string advice, in fixed order: component separator, element separator, '.' as
		// decimal mark, release character, repetition separator, segment terminator.
		output.append("UNA" + settings.getDelimiters().getComponentSeparator() + 
				settings.getDelimiters().getElementSeparator() + "." + 
				settings.getDelimiters().getReleaseCharacter() + 
				settings.getDelimiters().getRepetitionSeparator() + 
				settings.getDelimiters().getSegmentTerminator() + "\n");	
		
		this.writeSegmentValues(new Object[] {
			"UNB", lastInterchange.getSyntaxIdentifier(), lastInterchange.getInterchangeRecipient(),
			lastInterchange.getInterchangeSender(), new String[] {
			today.substring(0, 6), today.substring(6) },
			lastInterchange.getInterchangeReference()
		} );
		
		// Taken before UNH so UNT counts only message segments, plus one for UNT itself. For
		// example, UNH, UCI and two UCM segments make 4, so UNT carries 5.
		int baseSegment = segmentCount;
			
		this.writeSegmentValues(new Object[] { "UNH", interchangeKey, 
				new String[] { "CONTRL", "4", "1", "UN" } } );
		
		Vector<Object> vals = new Vector<Object>();
		
		vals.add( "UCI" );
		vals.add( lastInterchange.getInterchangeReference() );
		vals.add( lastInterchange.getInterchangeSender() );
		vals.add( lastInterchange.getInterchangeRecipient() );
		// Status "0" is reported as 7, any other status as 4. Only a non-zero status appends the
		// first error's segment id.
		vals.add( lastInterchange.getStatus().equals("0") ? "7" : "4" );
		
		if(!lastInterchange.getStatus().equals("0"))
		{
			ElementError err = lastInterchange.getFirstError();
			
			if(!ByteCodec.isNullOrEmpty(err.segmentId))
				vals.add( err.segmentId );
		}
		
		this.writeSegmentValues( vals.toArray() );
		
		if(!contrl && lastInterchange.getMessages().size() > 0)
		{
			EdiFunctionalGroup msg = null;
			
			// The first message decides the layout. If it is empty, its segments are written with
			// no UCF; otherwise every message gets a UCF followed by its segments.
			msg = lastInterchange.getMessages().get(0);
			
			if ( msg.isEmpty() ) 
			{
				writeMessageSegments( msg );	
			}
			else			
				for(int i = 0; i < lastInterchange.getMessages().size(); i++)
				{
					msg = lastInterchange.getMessages().get(i);				
					
					// A null entry ends the segment, so the status element is left out when the
					// status is "0".
					this.writeSegmentValues(new Object[] {
						"UCF", msg.getGroupReference(), msg.getSender(), 
						msg.getRecipient(),  msg.getStatus().equals("0") ? "7" : "4",  
						msg.getStatus().equals("0") ? null : msg.getStatus()} );
						
					writeMessageSegments( msg );
				}
		}
		
		// UNT and closer		
		this.writeSegmentValues(new Object[] {
			"UNT", (((segmentCount - baseSegment)) + 1) + "", interchangeKey });
		  
		this.writeSegmentValues(new Object[] { "UNZ", "1", lastInterchange.getInterchangeReference() } );
		
		return output.toString();
	}
	
	private void writeMessageSegments( EdiFunctionalGroup msg ) 
	{
		ArrayList<ElementError> errs;		
		EdiTransactionSet item;
		
		for(int j = 0; j < msg.getTransactionSets().size(); j++)
		{
			item = msg.getTransactionSets().get(j);
			
			// The error code is left out when it is "0". Accepted items write no UCS or UCD
			// segments.
			this.writeSegmentValues(new Object[] {
				"UCM", item.getMessageReference(), item.getMessageType(), item.isAccepted() ? "7" : "4", 
				item.getErrorCode().equals("0") ? null : item.getErrorCode()});
			
			if ( item.isAccepted() ) 
				continue;
			
			errs = item.getErrors();
			
			for(int k = 0; k < errs.size(); k++)
			{
				ElementError err = errs.get(k);
				
				this.writeSegmentValues( new Object[] { 
					"UCS", err.segmentPosition + "", err.segmentError } );
				       
				this.writeSegmentValues( new Object[] {
					"UCD", err.elementError, err.elementPosition + "" } );
			}
		}
	}
	
	private String buildX12Acks( boolean btm ) 
	{
		int ackCount = 0;
		
		if ( interchanges.size() == 0 ) 
            return "";
		
		EdiInterchange lastInterchange = interchanges.get(interchanges.size() - 1);

		output = new StringBuilder();
		
		TimePoint countSum = new TimePoint();			
		
		// ISA takes the date as yyMMdd (from the third character), GS as yyyyMMdd.
		String today = countSum.format( "yyyyMMddHHmm" );
		// Fixed control numbers, zero-padded to nine digits: 11 becomes "000000011" and 15 becomes
		// "000000015".
		String interchangeKey = padNumber( 11, 9 );
		String groupKey = padNumber( 15, 9 );
				
		// Receiver and sender ids are swapped relative to the received interchange because this one
		// replies to it.
		writeSegment( new String[] { "ISA", 
			"00", "          ", "00", "          ", "ZZ", 
			lastInterchange.getReceiverId(), "ZZ", lastInterchange.getSenderId(), 
			today.substring(2, 8), today.substring(8),  
			lastInterchange.getStandardsId(), lastInterchange.getVersion(), interchangeKey, "0", 
			lastInterchange.getUsageIndicator(), settings.getDelimiters().getComponentSeparator() + ""
		} );
		
		EdiFunctionalGroup msg = null;
		ArrayList<EdiTransactionSet> atts = null;
		ArrayList<ElementError> errs = null;
		
		
		// With no messages, the interchange's version and placeholder application names are used.
		String appCode = lastInterchange.getMessages().size() == 0 ? lastInterchange.getVersion() : lastInterchange.getMessages().get(0).getVersion();
		
		String appName = lastInterchange.getMessages().size() == 0 ? "APP_SENDER" : lastInterchange.getMessages().get(0).getSenderCode();
		String recName = lastInterchange.getMessages().size() == 0 ? "APP_RECEIVER" : lastInterchange.getMessages().get(0).getReceiverCode();
		
		String respAgency = lastInterchange.getMessages().size() == 0 ? "T" : lastInterchange.getMessages().get(0).getAgencyCode();
		
		writeSegment(new String[] { "GS", "FA",  appName, recName, today.substring(0, 8), 
				today.substring(8), groupKey, respAgency, appCode
		} );

		for (int i = 0; i < lastInterchange.getMessages().size(); i++) 
		{
			msg = lastInterchange.getMessages().get(i);
			
			atts = msg.getTransactionSets();
			
			// Reset for each transaction set, so SE counts ST through AK9 plus SE itself.
			segmentCount = 0;
			
			ackCount++;
			
			// Message numbers are one-based and padded to four digits: i = 0 gives "0001".
			String msKey = padNumber(i + 1, 4);
			
			EdiTransactionSet item; 
			
			writeSegment(new String[] { "ST", btm ? "997" : "999", msKey } );

			writeSegment(new String[] { "AK1", msg.getFunctionalId(), 
					msg.getControlNumber() } );
			
			for(int j = 0; j < atts.size(); j++)
			{
				item = atts.get(j);
				
				errs = item.getErrors();
				                                                                   
				writeSegment(new String[] { "AK2", item.getTransactionSetId(), item.getControlNumber() } );
				
				for(int k = 0; k < errs.size(); k++)
				{
					ElementError err = errs.get(k);
					
					writeSegment(new String[] { btm ? "AK3" : "IK3", 
							err.segmentId, err.segmentPosition + "" } );
					
					// A position of 0 means the error has no element-level segment.
					if ( err.elementPosition != 0 ) 
					{
						writeSegment(new String[] { btm ? "AK4" : "IK4", 
								err.elementPosition + "", "", err.elementError} );
					}
				}
				
				writeSegment(new String[] { btm ? "AK5" : "IK5", 
						item.isAccepted() ? "A" : "R"} );					
			}
			
			String cde = "A";
			
			// AK9 code: E when some but not all items are flagged; R when items exist and none are
			// flagged; otherwise A, including when all are flagged or there are no items.
			if ( msg.countFlagged() > 0 && msg.countFlagged() < atts.size() ) 
				cde = "E";
			
			if (msg.countFlagged() == 0 && atts.size() > 0 ) 
				cde = "R";
			
			writeSegment(new String[] { "AK9", cde, atts.size() + "", 
					atts.size() + "", msg.countFlagged() + "" } );
			
			writeSegment( new String[] {
				"SE", "" + (segmentCount + 1), msKey } );
		}
		
		// GE counts the transaction sets written. IEA always reports a single group.
		writeSegment( new String[] { "GE", "" + ackCount, groupKey } );
		writeSegment( new String[] { "IEA", "1", interchangeKey } );
		 
		return output.toString();
	}

	private void writeSegment(String[] contents ) 
	{
		for(int i = 0; i < contents.length; i++)
		{
			if ( i > 0 ) 
				output.append( settings.getDelimiters().getElementSeparator() );
			
			output.append( contents[i] );
		}
		
		output.append( settings.getDelimiters().getSegmentTerminator() );
		
		output.append( "\n" );
		
		segmentCount++;
	}

	// Writes a segment; a String[] entry becomes a composite element, and a null entry ends the segment.
	private void writeSegmentValues( Object[] contents ) 
	{
		for(int i = 0; i < contents.length; i++)
		{
			// Entries after the first null are ignored as well.
			if ( contents[i] == null ) 
				break;
			
			if ( i > 0 ) 
				output.append( settings.getDelimiters().getElementSeparator() );
			
			if ( contents[i] instanceof String ) 
				output.append( (String)contents[i] );
			else
			{
				// Any entry that is not a String must be a String[], or this cast throws
				// ClassCastException.
				String[] subs = (String[])contents[i];
				
				for(int j = 0; j < subs.length; j++)
				{
					if ( j > 0 ) 
						output.append( settings.getDelimiters().getComponentSeparator() );
					output.append( subs[j] );
				}
			}
		}
		
		output.append( settings.getDelimiters().getSegmentTerminator() );
		
		output.append( "\n" );
		
		segmentCount++;
	}
	
	/**
	 * Left-pads with zeros to the given width: padNumber(7, 4) gives "0007". Longer numbers are
	 * not truncated.
	 */
	private String padNumber(int i, int chars) 
	{
		String item = "" + i;
		
		while(item.length() < chars) 
			item = "0" + item;
		
		return item;
	}
}
