package com.inet.helpdesk.core;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlWriter;
import com.inet.html.InetHtmlWriter.AttributeFilter;
import com.inet.html.css.CSS;
import com.inet.html.parser.converter.Position;
import com.inet.html.utils.ElementUtils;
import com.inet.html.utils.Logger;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.StringFunctions;

import java.awt.Font;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;

/**
 * functions about ticket text
 */
@InternalApi
public class TicketTextFunctions {


    /**
     * Both config values are read again on every getDefaultFont call, so a changed setting applies
     * to the next text that is prepared.
     */
    private static final ConfigValue<String> DEFAULT_TICKET_FONT_NAME_VALUE = new ConfigValue<>(
            HDConfigKeys.DEFAULT_TICKET_FONT_NAME
    );
    private static final ConfigValue<Integer> DEFAULT_TICKET_FONT_SIZE_VALUE = new ConfigValue<>(
            HDConfigKeys.DEFAULT_TICKET_FONT_SIZE
    );

    /**
     * Get the default configured font.
     *
     * @return the font
     */
    public static Font getDefaultFont() {
        // Name and size fall back independently: an empty configured name uses the key's default
        // name, and a size of zero or less uses the key's default size parsed as an int.
        String fontName = DEFAULT_TICKET_FONT_NAME_VALUE.get();
        int fontSize = DEFAULT_TICKET_FONT_SIZE_VALUE.get();
        if (StringFunctions.isEmpty(fontName)) {
            fontName = HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getDefault();
        }
        if (fontSize <= 0) {
            fontSize = Integer.parseInt(HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getDefault());
        }
        // The styles built from this Font use getFamily(), not the configured name, so a name that
        // AWT does not know appears as AWT's fallback family.
        return new Font(fontName, Font.PLAIN, fontSize);
    }

    /**
     * prepares HTML ticket text for saving in DB
     *
     * @param htmltext html text with or without head and body
     * @return html text saveable in DB
     */
    public static String prepareHtmlTextForSaving(String htmltext) {
        // Empty text is returned as is, without head, body or font style.
        if (htmltext.isEmpty()) {
            return htmltext;
        }
        // The style rule removes margins from p.hddefault paragraphs and scales images down to the
        // available width, keeping their aspect ratio.
        String addhead = "<html><head><style>p.hddefault{margin:0px;} img {max-width: 100%; height: auto !important;}</style></head><body";
        Font defaultFont = getDefaultFont();
        if (defaultFont != null) {
            // Example: family Arial at size 10 gives style="font-family:'Arial'; font-size: 10pt;"
            // on the body tag.
            addhead += " style=\"font-family:'" + defaultFont.getFamily() + "'; font-size: " + defaultFont.getSize() + "pt;\"";
        }
        addhead += ">";
        htmltext = addhead + htmltext;
        htmltext += "</body>";
        htmltext = HtmlConverter.getCompactHtmlText(htmltext, null);

        return htmltext;
    }

    /**
     * Get plain text from the given html text.
     *
     * @param lightHtmlText html text wrapped only with div elements
     * @return the plain text
     */
    public static String convertToPlainText(String lightHtmlText) {
        return HtmlConverter.html2text(lightHtmlText);
    }

    /**
     * Converts a plain text to a <code>&lt;div&gt;</code> HTML element, inserting <code>&lt;br&gt;</code> and escaping the
     * non ASCII character. All special HTML characters will be converted to HTML entities. Whitespace will be
     * preserved, except for <code>\t</code> characters, which will be replaced with 4 &amp;nbsp; entities and
     * double spaces, which will be replaced with &amp;nbsp;&amp;nbsp; entities.
     *
     * @param plainText the plain text
     * @return a DIV-wrapped HTML markup
     */
    public static String getLightHtmlFromPlainText(String plainText) {
        // Empty input returns an empty div straight away, with no encoding pass.
        if (StringFunctions.isEmpty(plainText)) {
            return "<div>" + plainText + "</div>";
        }
        // Encoding runs first so that the <br> and &nbsp; markup inserted below is not escaped
        // again.
        plainText = StringFunctions.encodeHTML(plainText, false);
        StringBuilder htmlEntitiesConverted = new StringBuilder();
        for (int i = 0; i < plainText.length(); i++) {
            char ch = plainText.charAt(i);
            // Every char above 127 becomes a decimal entity, so the result holds only ASCII.
            // Example: 'é' (233) becomes &#233;.
            if (ch > 127) {
                htmlEntitiesConverted.append("&#");
                htmlEntitiesConverted.append(String.valueOf((int) ch));
                htmlEntitiesConverted.append(';');
            } else {
                htmlEntitiesConverted.append(ch);
            }
        }
        // Tabs are replaced before spaces, and their entities contain no spaces. Space pairs are
        // replaced left to right without overlap: three spaces give "&nbsp;&nbsp; " and four give
        // four &nbsp; entities.
        return "<div>"
                + htmlEntitiesConverted.toString()
                .replace("\n", "<br>")
                .replace("\t", "&nbsp;&nbsp;&nbsp;&nbsp;")
                .replace("  ", "&nbsp;&nbsp;")
                + "</div>";
    }

    /**
     * get the text with inlined styles and without the head part
     *
     * @param htmlText          a text
     * @param wrapWithDefaultFont if the style for the defaultFont should be apply
     * @return the inline html text
     */
    public static String getInlinedHtml(String htmlText, boolean wrapWithDefaultFont) {
        InetHtmlDocument doc = new InetHtmlDocument();
        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig());

        // ignore any charset directive in the HTML text
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);

        // The margin rule is only added when the text contains a literal "<head>" tag. Text
        // without one is parsed without the rule.
        htmlText = htmlText.replace("<head>", "<head><style>p.hddefault { margin-top:0px; margin-bottom:0px; }</style>");
        try {
            // Parse and write failures are only logged. The method then goes on with whatever was
            // produced, which may be an empty string.
            doc.parse(new StringReader(htmlText), 0);
        } catch (Exception e) {
            Logger.error(e);
        }

        doc.setDocumentProperty(InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getMailEditorConfig());

        StringWriter out = new StringWriter();

        Element element = ElementUtils.getBodyElement(doc);

        InetHtmlWriter writer = new InetHtmlWriter(out, element);
        writer.setInlineMode(true);
        writer.setAllowStyleSpan(false);
        writer.setEmptyBlockFiller("<br>");
        // only the body is written, not the head
        writer.setWriteSelectedElementOnly(true);
        // replace the position values 2 and 3 with position 0
        writer.registerAttributeFilter(new AttributeFilter() {

            @Override
            public Object filterAttributeValue(Object elementName, Object key, Object value,
                                               AttributeSet elementAttributes, Element element) {
                if (key == CSS.Attribute.POSITION && (Position.getPosition((byte) 2).equals(value) || Position.getPosition((byte) 3).equals(value))) {
                    value = Position.getPosition((byte) 0);
                }
                return AttributeFilter.super.filterAttributeValue(elementName, key, value, elementAttributes, element);
            }
        });

        try {
            writer.write();
        } catch (Exception e) {
            Logger.error(e);
        }
        String textContent = out.toString();
        // Relative attachment links are made absolute by putting the root URL directly in front of
        // "Attachment", with no separator added. correctAttachmentPathesForServer reverses this.
        String rootURL = SessionStore.getRootURL();
        if (rootURL != null) {
            if (textContent.indexOf("src=\"Attachment") != -1) {
                textContent = textContent.replace("src=\"Attachment", "src=\"" + rootURL + "Attachment");
            }
            if (textContent.indexOf("href=\"Attachment") != -1) {
                textContent = textContent.replace("href=\"Attachment", "href=\"" + rootURL + "Attachment");
            }
        }
        // Empty output is never wrapped, so a blank body stays an empty string.
        if (wrapWithDefaultFont && !textContent.isEmpty()) {
            Font defaultFont = getDefaultFont();
            if (defaultFont != null) {
                textContent = "<div style=\"font-family:'" + defaultFont.getFamily()
                        + "'; font-size: " + defaultFont.getSize() + "pt;\">" + textContent + "</div>";
            }
        }
        return textContent;
    }

    /**
     * Remove the current application URL from all attachment src and href attributes.
     * This function converts all absolute attachment URLs to relative URLs.
     *
     * @param textContent the text with absolute URLs.
     * @return the filtered text with relative URL only
     */
    public static String correctAttachmentPathesForServer(String textContent) {
        String rootURL = SessionStore.getRootURL();
        // Null or empty text is returned unchanged. Only links that start with exactly the current
        // root URL are made relative; absolute links to any other root are left as they are.
        if (rootURL != null && !StringFunctions.isEmpty(textContent)) {
            if (textContent.indexOf("src=\"" + rootURL + "Attachment") != -1) {
                textContent = textContent.replace("src=\"" + rootURL + "Attachment", "src=\"Attachment");
            }
            if (textContent.indexOf("href=\"" + rootURL + "Attachment") != -1) {
                textContent = textContent.replace("href=\"" + rootURL + "Attachment", "href=\"Attachment");
            }
        }
        return textContent;
    }
}
