package com.inet.helpdesk.ticketmanager.dupcontent;

import com.inet.error.ErrorCode;
import com.inet.lib.json.FastStringReader;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Builds the lines of one HTML text. It keeps parse state in fields, so each instance parses one
 * text only.
 */
class DuplicateContentParserCallback extends HTMLEditorKit.ParserCallback {

  private static final DTD DEFAULT_DTD;

  static {
    try {
      // DTD.getDTD returns a new empty DTD for a name that is not registered. Two different
      // instances therefore mean the parser's DTD was never loaded.
      new ParserDelegator(); //this initializes the static dtd
      DEFAULT_DTD = DTD.getDTD("html32");
      if (DEFAULT_DTD != DTD.getDTD("html32")) { //test if init happen
        throw new AssertionError("DTD html32 was not init");
      }
    } catch (IOException ex) {
      throw ErrorCode.throwAny(ex);
    }
  }

  //the html chars
  @Nonnull
  private StringBuilder charBuffer = new StringBuilder();
  //all lines that are created to compare text of ticket.
  @Nonnull
  private final ArrayList<LineContent> lines = new ArrayList<>();

  private final ProxyDocumentParser parser = new ProxyDocumentParser();

  //the current tag
  private TagPosition currentTag;

  //the current content
  private LineContent currentLine;

  @Nonnull
  private Function<String, String> imageNormalizer;

  private String html;

  private int length;

  //how deep are we inside a PRE tag
  private int preCount;

  //how deep are we inside tags that should be ignored
  private int ignoreTagCount;

  //how deep are we inside tags that are a table
  private int tableCount;

  //map from image elements with same alt text and size to a specific normalized source
  private Map<String, String> altImageIds;

  @Nonnull
  ArrayList<LineContent> parse(@Nonnull String html, @Nonnull Function<String, String> imageNormalizer, @Nonnull Map<String, String> altImageIds) {
    this.imageNormalizer = imageNormalizer;
    this.html = html;
    length = html.length();

    this.altImageIds = altImageIds;
    Reader htmlReader = new FastStringReader(html);
    try {
      // true ignores any charset directive inside the HTML.
      parser.parse(htmlReader, this, true);
    } catch (IOException ex) {
      throw ErrorCode.throwAny(ex);
    }
    return lines;
  }

  @Override
  public void handleStartTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
    if (tag.breaksFlow()) {
      //breaksFlow is like block or heading
      closeCurrentLine(pos);
    }
    // Every start tag opens a TagPosition as a child of the previous current tag, and the matching
    // end tag pops it.
    currentTag = new TagPosition(currentTag, pos);
    if (tag == HTML.Tag.PRE) {
      //PRE means whitespace and newlines should be shown
      preCount++;
    } else if (tag == HTML.Tag.HEAD || tag == HTML.Tag.STYLE) {
      ignoreTagCount++;//ignore this tags
    } else if (tag == HTML.Tag.TABLE) {
      closeCurrentLine(pos); //we only create line for tr and th, not table
      // While tableCount > 0 lines are not closed, so the whole table from its first row on
      // becomes one line with 25 words per tr or th. Three rows give 75 words, above
      // MIN_WORD_COUNT, so such a line can match on its own.
      tableCount++;
    } else if (tableCount > 0 && (tag == HTML.Tag.TR || tag == HTML.Tag.TH)) {
      createCurrentLine(pos);
      currentLine.addWordCount(25);//tr and th is like a new line, it counts one word does not help. Three tr for example use all min words possible by find duplicates.
    }
  }

  @Override
  public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
    if (tag.breaksFlow()) {
      // Break tag => parse is broken, so all opened tag must be closed immediately.
      createCurrentLine(pos);//we want that the lines arrays has entries even for empty lines
      closeCurrentLine(pos);

      //break tags tries to close all open tags that does not contain any end tag.
      while (currentTag != null && currentTag.isBreak()) {
        currentTag.setTo(pos);
        currentTag = currentTag.getParent(); // a parent node can only be a break too
      }

      // calculate position where this tag does end. The currentPos moves to many chars because of close tags
      int to = parser.getCurrentPos();
      to = to >= length ? length : to - 1;
      currentTag = new TagPosition(currentTag, to, true);
      //here we don't know when breaks break flow and when not, it will be resolved later

    } else if (tag == HTML.Tag.IMG) {
      Object src = attr.getAttribute(HTML.Attribute.SRC);
      if (src != null) {
        // create line for images too, even without any text content might be important for duplicates
        createCurrentLine(pos);
        String normalizeSrc = imageNormalizer.apply(src.toString());
        if (normalizeSrc != null) {
          Object alt = attr.getAttribute(HTML.Attribute.ALT);
          if (alt != null) {
            // Missing width or height becomes the text "null" in the key.
            String altkey = alt.toString() + attr.getAttribute(HTML.Attribute.WIDTH) + attr.getAttribute(HTML.Attribute.HEIGHT);
            // The first source seen for an alt key wins. A different later source is stored as an
            // alias, so images without alt that use it map to the first source as well.
            String altSrc = altImageIds.putIfAbsent(altkey, normalizeSrc);
            if (altSrc != null && !altSrc.equals(normalizeSrc)) {
              altImageIds.put(normalizeSrc, altSrc);
              normalizeSrc = altSrc;
            }
          } else {
            String altSrc = altImageIds.get(normalizeSrc);
            if (altSrc != null) {
              normalizeSrc = altSrc;
            }
          }
          // Flush pending text first so it stays ahead of the image source in the line.
          flushBuffer();
          currentLine.addText(normalizeSrc.toCharArray());
        }
      }
    }
  }

  @Override
  public void handleEndTag(HTML.Tag tag, int pos) {
    if (currentTag != null) {
      int to = parser.getCurrentPos();
      //break tag
      while (currentTag != null && currentTag.isBreak()) {
        currentTag.setTo(to >= length ? length : pos);
        currentTag = currentTag.getParent();//a parent node can only be a break too
      }
      // Use the document end when the parser has reached it, and pos for an end tag the parser
      // inserted itself. Otherwise the end is one before the parser position.
      to = to >= length ? length : parser.omitted ? pos : to - 1;
      currentTag.setTo(to);
      currentTag = currentTag.getParent();
    }

    if (tag.breaksFlow()) {
      closeCurrentLine(pos);
    }
    if (tag == HTML.Tag.PRE) {
      preCount--;
    } else if (tag == HTML.Tag.HEAD || tag == HTML.Tag.STYLE) {
      ignoreTagCount--;//ignore this tags
    } else if (tag == HTML.Tag.TABLE) {
      tableCount--;
      closeCurrentLine(pos); //we only create line for tr and th, not table
    }
  }

  @Override
  public void handleText(char[] data, int pos) {
    if (ignoreTagCount > 0) {
      return;
    }
    createCurrentLine(pos);
    int offset = 0;
    // This local length is the chunk length. The document length is this.length.
    int length = data.length;
    if (preCount == 0) {
      if (charBuffer.length() == 0) {
        //skip leading spaces and '>' characters
        loop:
        while (offset < length) {
          switch (data[offset]) {
            case ' ':
            case '>':
              offset++;
              break;
            default:
              break loop;
          }
        }
      }
      charBuffer.append(data, offset, length - offset);
    } else {
      // with PRE we add whitespace and newlines to content
      flushBuffer();
      // The parser may deliver PRE text in pieces, so the raw HTML is read again from pos up to
      // the next '<' to keep every whitespace and newline.
      int start = pos + length;
      int idx = start;
      while (idx < this.length) {
        // check that data contains all chars after pos
        if (html.charAt(idx) == '<') {
          break;
        }
        idx++;
      }
      if (idx > start) {
        length = idx - pos;
        data = new char[length];
        html.getChars(pos, idx, data, 0);
      }
      for (int i = 0; i < length; i++) {
        if (data[i] == '\n') {
          currentLine.addText(data, offset, i);
          // Inside a table this close does nothing, so newlines there do not split the line.
          closeCurrentLine(pos + i);
          createCurrentLine(pos + i);
          offset = i + 1;
        }
      }
      currentLine.addText(data, offset, data.length);
    }
  }

  private void flushBuffer() {
    int len = charBuffer.length();
    if (len > 0) {
      char[] chars = new char[len];
      charBuffer.getChars(0, charBuffer.length(), chars, 0);
      currentLine.addText(chars);
      charBuffer.setLength(0);
    }
  }

  private void createCurrentLine(int pos) {
    if (currentLine == null) {
      currentLine = new LineContent(currentTag, pos);
      lines.add(currentLine);
    }
  }

  /**
   * Inside tables nothing is closed. Otherwise buffered text is flushed before the end is set, and
   * the current line is always cleared.
   */
  private void closeCurrentLine(int pos) {
    if (tableCount > 0) {
      //we ignore lines inside tables until the table ends
      return;
    }
    if (currentLine != null) {
      flushBuffer();
      currentLine.setTo(pos);
    }
    currentLine = null;
  }

  //records the omitted flag
  static class ProxyDocumentParser extends DocumentParser {

    boolean omitted;

    ProxyDocumentParser() {
      super(DEFAULT_DTD);
    }

    //just make the method accessible in this package
    @Override
    protected int getCurrentPos() {
      return super.getCurrentPos();
    }

    @Override
    protected void endTag(boolean omitted) {
      // The flag is set before super.endTag, which calls handleEndTag, so the callback sees the
      // value for the tag now being closed.
      this.omitted = omitted;
      super.endTag(omitted);
    }
  }
}
