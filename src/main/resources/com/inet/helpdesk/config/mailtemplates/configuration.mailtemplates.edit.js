/*
 * The edit mask of a mail template: loads it ("mailtemplates.loadmailtemplateseditor") into the mask of
 * configuration.mailtemplates.edit.html, saves the changed HTML and text versions
 * ("mailtemplates.savemailtemplateseditor") and deletes it ("mailtemplates.deletemailtemplate").
 */
var MailTemplatesEdit = ( function() {
    function byId( id ) {
        return document.getElementById( id );
    }

    function open( name, set, lang, done ) {
        var key = { name: name, set: set, lang: lang };
        return MailTemplatesConfig.call( 'mailtemplates.loadmailtemplateseditor', key ).then( function( template ) {
            var form = byId( 'mailtemplates-editform' );
            byId( 'mailtemplates-edit-name' ).textContent = template.name;
            byId( 'mailtemplates-edit-description' ).textContent = template.description || '';
            byId( 'mailtemplates-edit-htmlsubject' ).value = template.htmlSubject || '';
            byId( 'mailtemplates-edit-htmldata' ).value = template.htmlData || '';
            byId( 'mailtemplates-edit-textsubject' ).value = template.textSubject || '';
            byId( 'mailtemplates-edit-textdata' ).value = template.textData || '';
            byId( 'mailtemplates-edit-textgenerated' ).checked = !!template.textGenerated;
            var original = { html: template.htmlSubject + '\n' + template.htmlData, text: template.textSubject + '\n' + template.textData };
            form.onsubmit = function( event ) {
                event.preventDefault();
                var htmlSubject = byId( 'mailtemplates-edit-htmlsubject' ).value, htmlData = byId( 'mailtemplates-edit-htmldata' ).value;
                var textSubject = byId( 'mailtemplates-edit-textsubject' ).value, textData = byId( 'mailtemplates-edit-textdata' ).value;
                MailTemplatesConfig.call( 'mailtemplates.savemailtemplateseditor', {
                    name: name, set: set, lang: lang,
                    htmlSubject: htmlSubject, htmlData: htmlData, htmlChanged: htmlSubject + '\n' + htmlData !== original.html,
                    textSubject: textSubject, textData: textData, textChanged: textSubject + '\n' + textData !== original.text,
                    textGenerated: byId( 'mailtemplates-edit-textgenerated' ).checked
                } ).then( done ).catch( function( e ) { window.alert( e.message ); } );
            };
            byId( 'mailtemplates-edit-delete' ).onclick = function() {
                MailTemplatesConfig.call( 'mailtemplates.deletemailtemplate', key ).then( done ).catch( function( e ) { window.alert( e.message ); } );
            };
            byId( 'mailtemplates-edit-cancel' ).onclick = done;
        } );
    }

    return { open: open };
} )();
