package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.JsonData;
import com.inet.editor.HtmlConverter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Text of a rea step, either plain text or html content.
 */
@JsonData
public class ReaStepTextVO
{
  private String text;

  private boolean htmlContent;

  private ReaStepTextVO() {
  }

  private ReaStepTextVO( String text, boolean htmlContent) {
    // Text built through of is never null. A null argument becomes "".
    this.text = text == null ? "" : text;
    this.htmlContent = htmlContent;
  }

  public String getText() {
    return text;
  }

  public boolean hasHtmlContent() {
    return htmlContent;
  }

  public static ReaStepTextVO of( String content, boolean htmlContent) {
    return new ReaStepTextVO( content, htmlContent);
  }

  /**
   * A new empty text without HtmlContent.
   *
   * @return the new empty text.
   */
  public static ReaStepTextVO empty() {
    return of( "", false);
  }

  /**
   * checks whether the text is empty or blank.
   *
   * @return <code>true</code> if the text is empty or blank
   */
  public boolean isEmpty() {
    // An HTML text counts as empty only if its visible text is blank and it has no "src=". For
    // example, "<p><img src='a.png'></p>" is not empty.
    return text.trim()
        .isEmpty()
        || htmlContent
            && HtmlConverter.html2text( text)
                .trim()
                .isEmpty()
            && !text.contains( "src=");
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
    result = prime * result + (htmlContent ? 1231 : 1237);
    result = prime * result + ((text == null) ? 0 : text.hashCode());
    return result;
  }

  @Override
  public boolean equals( Object obj) {
    if( this == obj)
      return true;
    if( obj == null)
      return false;
    if( getClass() != obj.getClass())
      return false;
    ReaStepTextVO other = (ReaStepTextVO)obj;
    if( htmlContent != other.htmlContent)
      return false;
    if( text == null) {
      if( other.text != null)
        return false;
    } else if( !text.equals( other.text))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return "ReaStepTextVO [text=" + text + ", htmlContent=" + htmlContent + "]";
  }

  /**
   * <p>Concatenates the new given ReaStepTextVO to the original initial ReaStepTextVO with the correct plain text
   * separation or html tag wrapping.
   *
   * @param baseText initial text to which the new one is to be concatenated at the end.
   * @param appendedText text to append to the base text.
   *
   * @return ReaStepTextVO which contains the correctly concatenated text of both given ReaStepTextVO{s}.
   */
  public static ReaStepTextVO concatenateOriginalInitialTextWithNewOne( @Nonnull ReaStepTextVO baseText,
                                                                        @Nullable ReaStepTextVO appendedText)
  {
    // A null or empty addition returns the base instance itself. An empty base returns the
    // appended instance, including its HTML flag.
    if( appendedText == null) {
      return baseText;
    } else if( appendedText.isEmpty()) {
      return baseText;
    } else if( baseText.isEmpty()) {
      return appendedText;
    } else {
      if( !appendedText.hasHtmlContent() && !baseText.hasHtmlContent()) {
        // Two plain texts are joined with one blank line: "a" and "b" give "a\n\nb".
        return of( baseText.getText() + "\n\n" + appendedText.getText(), false);
      } else if( appendedText.hasHtmlContent()) { // appended text is html, base text is inserted into its body.

        String converted = com.inet.editor.HtmlConverter.html2inlinedHtml( appendedText.getText(), false);
        final int indexOfOpeningBodyTag = converted.indexOf( "<body");
        // This is one past the '>' that ends the body start tag, so a tag with attributes such as
        // "<body style=...>" is skipped whole.
        final int indexAfterOpeningBodyTag = converted.indexOf( '>', indexOfOpeningBodyTag) + 1;

        StringBuilder sb = new StringBuilder();
        // The result keeps the appended document's head and body attributes. The base content is
        // placed at the start of that body, so it still comes before the appended content.
        sb.append( converted.substring( 0, indexAfterOpeningBodyTag));
        sb.append( extractContentFrom( baseText));
        sb.append( "<br><br>");
        sb.append( converted.substring( indexAfterOpeningBodyTag));

        return of( sb.toString(), true);
      } else { // base text is html, and new content is not.

        String converted = com.inet.editor.HtmlConverter.html2inlinedHtml( baseText.getText(), false);
        final int indexOfClosingBodyTag = converted.indexOf( "</body>");

        StringBuilder sb = new StringBuilder();
        // The plain addition is inserted before the first "</body>", after the existing base
        // content.
        sb.append( converted.substring( 0, indexOfClosingBodyTag));
        sb.append( "<br><br>");
        sb.append( extractContentFrom( appendedText));
        sb.append( converted.substring( indexOfClosingBodyTag));

        return of( sb.toString(), true);
      }
    }
  }

  private static String extractContentFrom( ReaStepTextVO stepText) {
    if( stepText.hasHtmlContent()) {

      String converted = com.inet.editor.HtmlConverter.html2inlinedHtml( stepText.getText(), false);
      final int indexOfOpeningBodyTag = converted.indexOf( "<body");
      final int indexAfterOpeningBodyTag = converted.indexOf( '>', indexOfOpeningBodyTag) + 1;
      // The closing tag is searched from the end, while the opening tag is searched from the
      // start.
      final int indexOfClosingBodyTag = converted.lastIndexOf( "</body>");

      return converted.substring( indexAfterOpeningBodyTag, indexOfClosingBodyTag);
    } else {
      // Plain text is converted to HTML so it can be embedded in the other text's body.
      return com.inet.editor.HtmlConverter.text2html( stepText.getText(), null);
    }
  }
}
