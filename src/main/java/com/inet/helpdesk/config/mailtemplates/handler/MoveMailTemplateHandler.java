/*
 * Copies a mail template from a source name, set and language to a target name, set and language
 * as a remote service call, and can also remove the source. invoke checks the target name and
 * refuses a target that already has content. It then stores the relabelled copy, and only after
 * that deletes the source.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.MoveMailTemplateRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MoveMailTemplateHandler extends ServiceMethod<MoveMailTemplateRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "mailtemplates.movemailtemplate";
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
    public Void invoke(HttpServletRequest req, HttpServletResponse resp, MoveMailTemplateRequest request)
            throws IOException {
        String targetSet = request.getTargetSet();
        String targetLang = request.getTargetLang();
        String targetName = request.getTargetName();

        // The target name is checked before any lookup or write, so a rejected name leaves both
        // templates untouched.
        MailTemplatesHelper.checkInvalidName(targetName);

        MailTemplateData checkTemplate = MailTemplatesManager.getTemplate(targetName, targetSet, targetLang);
        // A target counts as taken when it has HTML or text content; the move goes ahead only when
        // both parts are null.
        if (checkTemplate.getHtmlData() == null && checkTemplate.getTextData() == null) {

            MailTemplateData template = MailTemplatesManager.getTemplate(request.getSourceName(), request.getSourceSet(), request.getSourceLang());
            // The loaded source object is relabelled in place, so the saved copy carries the
            // source's HTML and text under the target coordinates.
            template.setSet(targetSet);
            template.setLang(targetLang);
            template.setName(targetName);

            MailTemplatesManager.createOrUpdateTemplate(template);

            // Deletion follows the store, so the source is removed only after its copy has been
            // written.
            if (request.isDeleteSource()) {
                MailTemplatesManager.deleteTemplates(request.getSourceName(), request.getSourceSet(), request.getSourceLang());
            }

            return null;
        } else {
            throw new ClientMessageException(HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates.templateexists"));
        }

    }

}
