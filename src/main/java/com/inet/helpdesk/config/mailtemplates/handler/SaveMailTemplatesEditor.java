/*
 * Saves the editor content of one mail template, identified by name, set and language. invoke
 * loads the stored template and works out whether the name belongs to a predefined sub-template.
 * It checks that other templates have subjects, then rebuilds only the HTML or text part the
 * request marks as changed before storing the whole template. Parts not marked as changed keep
 * their stored content.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.SaveMailTemplatesEditorRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveMailTemplatesEditor extends ServiceMethod<SaveMailTemplatesEditorRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "mailtemplates.savemailtemplateseditor";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke(HttpServletRequest req, HttpServletResponse resp, SaveMailTemplatesEditorRequest request)
                                                                                                        throws IOException {

        MailTemplatesHelper.checkInvalidName(request.getName());

        final String htmlData = request.getHtmlData();
        final String htmlSubject = request.getHtmlSubject();
        final String textData = request.getTextData();
        final String textSubject = request.getTextSubject();
        final boolean textIsGenerated = request.isTextGenerated();

        MailTemplateData mailTemplateData = MailTemplatesManager.getTemplate(request.getName(),
                                                                             request.getSet(),
                                                                             request.getLang());
        // The generated-text flag is copied on every save, even when the text part itself is not
        // marked as changed.
        mailTemplateData.setTextGenerated(textIsGenerated);

        boolean isSubTemplate = false;
        // A plugin lookup by template name decides the sub-template status; if it throws
        // IllegalStateException the name counts as no sub-template, so the subject checks and the
        // HTML wrapping apply.
        try {
            MailTemplate predefinedTemplate = ServerPluginManager.getInstance()
                                                                 .getSingleInstanceByName(MailTemplate.class,
                                                                                          request.getName(),
                                                                                          false);
            isSubTemplate = predefinedTemplate.isSubTemplate();
        } catch (IllegalStateException ise) {
            // treated as not a sub template
        }

        if (!isSubTemplate) {
            // Subjects are required only for templates that are not sub-templates: HTML content
            // needs an HTML subject, and text content needs a text subject unless the text is
            // marked as generated.
            if (!StringFunctions.isEmpty(htmlData) && StringFunctions.isEmpty(htmlSubject)) {
                throw new ClientMessageException(HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates.emptyhtmlsubject"));
            }
            if (!StringFunctions.isEmpty(textData)
                && !textIsGenerated
                && StringFunctions.isEmpty(textSubject)) {
                throw new ClientMessageException(HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates.emptytextsubject"));
            }
        }

        if (request.isHtmlChanged()) {
            // An empty HTML body clears the HTML part; sub-templates store the fragment as sent,
            // while other templates get a full document built around it.
            if (StringFunctions.isEmpty(htmlData)) {
                mailTemplateData.setHtmlData(null);
            } else if (isSubTemplate) {
                mailTemplateData.setHtmlData(htmlData);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("<html>\n");
                builder.append("   <head>\n");
                // The subject becomes an HTML-encoded title element; with no subject the head
                // stays empty.
                if (!StringFunctions.isEmpty(htmlSubject)) {
                    builder.append("       <title>");
                    builder.append(StringFunctions.encodeHTML(htmlSubject, false));
                    builder.append("</title>\n");
                }
                builder.append("   </head>\n");
                builder.append("   <body>\n");
                builder.append(request.getHtmlData()).append("\n");
                builder.append("   </body>\n");
                builder.append("</html>\n");
                mailTemplateData.setHtmlData(builder.toString());
            }
        }
        if (request.isTextChanged()) {
            if (StringFunctions.isEmpty(textData)) {
                mailTemplateData.setTextData(null);
            } else {
                // Text is stored as a subject line, a blank line and the plain-text body, and
                // sub-templates always get an empty subject line. With subject "Hi" and converted
                // body "Body\n", a normal template stores "Hi\n\nBody" while a sub-template stores
                // "\n\nBody".
                String subject = (!isSubTemplate && (textSubject != null)) ? textSubject : "";
                mailTemplateData.setTextData(subject + "\n\n"
                                             + optionalTrim(MailTemplatesManager.convertToPlainText(textData)));
            }
        }
        MailTemplatesManager.createOrUpdateTemplate(mailTemplateData);

        return null;
    }

    /**
     * Removes a single trailing newline only; "a\n\n" becomes "a\n", and text without one is
     * returned as is.
     */
    private String optionalTrim(final String text) {
        if (text.endsWith("\n")) {
            return text.substring(0, text.length() - 1);
        }

        return text;
    }

}
