package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The EDI reader walks an interchange; X12 TA1/997/999 and EDIFACT CONTRL acknowledgements are built for it. */
class FormatsEdiTest {

  static final String X12 = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *240305*1345*^*00501*000000905*0*T*:~\n"
      + "GS*PO*APPSEND*APPRECV*20240305*1345*7*X*005010~\n"
      + "ST*850*0001~BEG*00*SA*PO1**20240305~PO1*1*2*EA*9.5**VP*X1:Y~SE*4*0001~\n"
      + "ST*850*0002~BEG*00*SA*PO2**20240305~SE*5*0002~\n"
      + "GE*2*7~IEA*1*000000905~\n";
  static final String EDIFACT = "UNA:+.? 'UNB+UNOA:3+SENDER:ZZ+RECEIVER:ZZ+240305:1345+REF1'UNH+M1+ORDERS:D:96A:UN'BGM+220+PO1?+X+9'UNT+3+M1'UNZ+1+REF1'";

  /** Walks a document with EdiDocumentReader, noting events and feeding an acknowledgement builder. */
  static List<String> walk(String doc, EdiDocumentBuilder builder, EdiDelimiters d) {
    List<String> events = new ArrayList<>();
    EdiDocumentReader[] reader = new EdiDocumentReader[1];
    reader[0] = new EdiDocumentReader(new EdiListener() {
      public void onSectionStart(String tag, String name, int index, String text) {
        events.add("start " + name + " " + index);
        Record r = Record.parse(text, d);
        if (name.equals("Interchange")) builder.startInterchange(r);
        else if (name.equals("FunctionalGroup")) builder.addHeader(r);
        else builder.addDetail(r);
      }
      public void onSectionEnd(String tag, String name, int index, String text) {
        events.add("end " + name);
        Record r = Record.parse(text, d);
        if (name.equals("Interchange")) builder.endInterchange(r);
        else if (name.equals("FunctionalGroup")) builder.addTrailer(r);
        else builder.addSummary(r);
      }
      public void onItemStart(String tag, String name, String text) {
        events.add(tag + "=" + reader[0].getElementValueAt(1) + "/" + reader[0].getElementCount());
      }
      public void onWarning(int code, String message, int line, String tag, String name, String value, String text, int position) {
        events.add("warning " + tag + " " + value);
        builder.addItem(1, "", 3, tag, "", "4", "", 0, 0, 5);
      }
    });
    reader[0].parseFromStream(new ByteArrayInputStream(doc.getBytes(StandardCharsets.ISO_8859_1)));
    return events;
  }

  static EdiDelimiters delimiters(char element, char component, char segment, char release, char repetition) {
    EdiDelimiters d = new EdiDelimiters();
    d.setFieldSeparator(element);
    d.setComponentSeparator(component);
    d.setSegmentTerminator(segment);
    d.setReleaseCharacter(release);
    d.setRepetitionSeparator(repetition);
    return d;
  }

  static String noClock(String ack) {
    return ack.replaceAll("\\d{6}([*:])\\d{4}", "D$1T");
  }

  @Test
  void x12InterchangeIsWalkedAndAcknowledged() {
    EdiDelimiters d = delimiters('*', ':', '~', '\0', '^');
    EdiDocumentBuilder builder = new EdiDocumentBuilder(new EdiSettings(d));
    assertEquals(List.of("start Interchange 1", "start FunctionalGroup 1", "start Transaction 1", "BEG=SA/5", "PO1=2/7", "end Transaction",
        "start Transaction 2", "BEG=SA/5", "warning SE 5", "end Transaction", "end FunctionalGroup", "end Interchange"), walk(X12, builder, d));

    assertEquals("TA1*000000905*240305*1345*A*000~\n", builder.buildInterchangeAck());
    String ack997 = "ISA*00*          *00*          *ZZ*RECEIVER       *ZZ*SENDER         *D*T*^*00501*000000011*0*T*:~\n"
        + "GS*FA*APPSEND*APPRECV*20D*T*000000015*X*005010~\n" // GS's date carries the century, ISA's does not
        + "ST*997*0001~\nAK1*PO*7~\nAK2*850*0001~\nAK5*A~\nAK2*850*0002~\nAK3*SE*3~\nAK5*R~\nAK9*E*2*2*1~\nSE*9*0001~\n"
        + "GE*1*000000015~\nIEA*1*000000011~\n";
    assertEquals(ack997, noClock(builder.buildAck997()));
    assertEquals(ack997.replace("997", "999").replace("AK3", "IK3").replace("AK5", "IK5"), noClock(builder.buildAck999()));
  }

  @Test
  void edifactInterchangeGetsContrl() {
    EdiDelimiters d = delimiters('+', ':', '\'', '?', ' ');
    EdiDocumentBuilder builder = new EdiDocumentBuilder(new EdiSettings(d));
    assertEquals(List.of("start Interchange 1", "start Transaction 1", "BGM=PO1+X/3", "end Transaction", "end Interchange"), walk(EDIFACT, builder, d));
    String head = "UNA:+.? '\nUNB+UNOA:3+RECEIVER:ZZ+SENDER:ZZ+D:T+REF1'\nUNH+1+CONTRL:4:1:UN'\nUCI+REF1+SENDER:ZZ+RECEIVER:ZZ+7'\n";
    assertEquals(head + "UNT+3+1'\nUNZ+1+REF1'\n", noClock(builder.buildContrl()));
    assertEquals(head + "UCM+M1+ORDERS:D:96A:UN+7'\nUNT+4+1'\nUNZ+1+REF1'\n", noClock(builder.buildEdifact()));
    // an interchange that holds no message still gets its CONTRL
    EdiDocumentBuilder empty = new EdiDocumentBuilder(new EdiSettings(d));
    walk(EDIFACT.substring(0, EDIFACT.indexOf("UNH")) + "UNZ+0+REF1'", empty, d);
    assertEquals(head + "UNT+3+1'\nUNZ+1+REF1'\n", noClock(empty.buildEdifact()));
  }

  @Test
  void interchangeErrorsAndBadInput() {
    EdiDocumentBuilder builder = new EdiDocumentBuilder(new EdiSettings(delimiters('*', ':', '~', '\0', '^')));
    assertEquals("", builder.buildInterchangeAck());
    builder.startInterchange(Record.parse(X12.substring(0, 105), delimiters('*', ':', '~', '\0', '^')));
    builder.addItem(1, "", 0, "ISA", "", "", "", 0, 0, 6);
    builder.endInterchange(null);
    assertEquals("TA1*000000905*240305*1345*E*006~\n", builder.buildInterchangeAck());

    assertThrows(SettingsRuntimeException.class, () -> new EdiDocumentReader().parseFromStream(new ByteArrayInputStream("hello".getBytes())));
  }
}
