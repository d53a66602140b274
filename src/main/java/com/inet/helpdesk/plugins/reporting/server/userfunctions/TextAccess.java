package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.report.formula.UserDefinedFunction;

/**
 * Gives reports the texts of the rea steps, as far as the current user may read them.
 */
public class TextAccess implements UserDefinedFunction
{
    /**
     * Formula: GetReaStepText(reaStepId)
     * @param reaStepId the id of the rea step
     * @return the text as stored (HTML or plain text), an empty string if the step has none or the current user may
     *         not read it
     */
    public String getReaStepText( int reaStepId )
    {
        ReaStepTextVO text = TicketManager.getReader().getReaStepText( reaStepId );
        return text == null ? "" : text.getText();
    }

    /**
     * Formula: GetReaStepPlainText(reaStepId)
     * @param reaStepId the id of the rea step
     * @return the text as plain text, an empty string if the step has none or the current user may not read it
     */
    public String getReaStepPlainText( int reaStepId )
    {
        ReaStepTextVO text = TicketManager.getReader().getReaStepText( reaStepId );
        if( text == null )
        {
            return "";
        }
        return text.hasHtmlContent() ? HtmlConverter.html2text( text.getText() ) : text.getText();
    }
}
