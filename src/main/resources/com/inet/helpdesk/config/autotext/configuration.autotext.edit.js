/*
 * The edit mask of an auto text: loads it through "autotext.createoreditautotext", saves it through
 * "autotext.saveautotext" (a multipart request with the JSON part "data" and the added files "attachment0",
 * "attachment1", ...) and deletes it through "autotext.deleteautotext". A duplicate is saved as a new auto text
 * (without id) that names the original in "duplicateAutotextId", so that the original's attachments are copied.
 */
var AutoTextEdit = ( function() {
    var state = null;

    function form() {
        return document.getElementById( 'autotext-editform' );
    }

    function open( id, duplicateId ) {
        return AutoTextConfig.call( 'autotext.createoreditautotext', { id: id, duplicateAutotextId: duplicateId } ).then( function( data ) {
            state = { data: data, duplicateId: duplicateId, deleted: [] };
            show( data );
        } );
    }

    function show( data ) {
        var f = form();
        var desc = data.autoTextDescription;
        f.label.value = desc.label || '';
        f.group.value = desc.group || '';
        f.shortcut.value = desc.shortcut || '';
        Array.prototype.forEach.call( f.querySelectorAll( 'input[name=flag]' ), function( box ) {
            box.checked = ( ( desc.flags || 0 ) & parseInt( box.value, 10 ) ) !== 0;
        } );
        f.members.value = desc.autoTextGroups ? desc.autoTextGroups.value : '';
        f.querySelector( '.autotext-editor' ).innerHTML = desc.htmlContent || '';
        f.querySelector( '.autotext-editor' ).contentEditable = !data.isReadOnly;
        f.save.disabled = data.isReadOnly;
        f.delete.disabled = data.isReadOnly || desc.id == null;
        f.duplicate.disabled = desc.id == null;
        var groups = document.getElementById( 'autotext-groups' );
        groups.innerHTML = '';
        ( data.groups || [] ).forEach( function( group ) {
            var option = AutoTextConfig.element( 'option' );
            option.value = group;
            groups.appendChild( option );
        } );
        f.placeholder.length = 1;
        ( data.autoTextPlaceholder || [] ).forEach( function( placeholderGroup ) {
            var optgroup = AutoTextConfig.element( 'optgroup' );
            optgroup.label = placeholderGroup.value;
            ( placeholderGroup.entries || [] ).forEach( function( entry ) {
                var option = AutoTextConfig.element( 'option', null, entry.value );
                option.value = entry.key;
                optgroup.appendChild( option );
            } );
            f.placeholder.appendChild( optgroup );
        } );
        var attachments = f.querySelector( '.autotext-attachments' );
        attachments.innerHTML = '';
        ( data.existingAttachments || [] ).forEach( function( attachment ) {
            var item = AutoTextConfig.element( 'div', 'autotext-attachment', attachment.fileName );
            var remove = AutoTextConfig.element( 'button', null, 'Remove' );
            remove.type = 'button';
            remove.onclick = function() {
                state.deleted.push( attachment.fileName );
                attachments.removeChild( item );
            };
            item.appendChild( remove );
            attachments.appendChild( item );
        } );
    }

    function save() {
        var f = form();
        var desc = state.data.autoTextDescription;
        var flags = 0;
        Array.prototype.forEach.call( f.querySelectorAll( 'input[name=flag]:checked' ), function( box ) {
            flags |= parseInt( box.value, 10 );
        } );
        var files = Array.prototype.slice.call( f.files.files );
        var request = {
            autoTextDescription: {
                id: state.duplicateId != null ? null : desc.id,
                label: f.label.value,
                group: f.group.value,
                shortcut: f.shortcut.value,
                flags: flags,
                ownerId: desc.ownerId,
                autoTextGroups: f.members.value ? { value: f.members.value } : null
            },
            fieldValues: { htmleditor: f.querySelector( '.autotext-editor' ).innerHTML },
            attachments: files.map( function( file ) {
                return { name: file.name, lastModified: file.lastModified, attachmentType: 'Attachment' };
            } ),
            deleteAttachments: state.deleted,
            duplicateAutotextId: state.duplicateId
        };
        var body = new FormData();
        body.append( 'data', new Blob( [ JSON.stringify( request ) ], { type: 'application/json' } ) );
        files.forEach( function( file, i ) { body.append( 'attachment' + i, file ); } );
        return AutoTextConfig.call( 'autotext.saveautotext', null, body ).then( AutoTextConfig.load );
    }

    function remove() {
        return AutoTextConfig.call( 'autotext.deleteautotext', { id: state.data.autoTextDescription.id } ).then( AutoTextConfig.load );
    }

    document.addEventListener( 'DOMContentLoaded', function() {
        var f = form();
        if( !f ) {
            return;
        }
        f.onsubmit = function( event ) {
            event.preventDefault();
            save();
        };
        f.duplicate.onclick = function() { open( state.data.autoTextDescription.id, state.data.autoTextDescription.id ); };
        f.delete.onclick = remove;
        f.cancel.onclick = function() { f.reset(); };
        f.placeholder.onchange = function() {
            if( f.placeholder.value ) {
                f.querySelector( '.autotext-editor' ).focus();
                document.execCommand( 'insertText', false, '{' + f.placeholder.value + '}' );
                f.placeholder.value = '';
            }
        };
    } );

    return { open: open, save: save, remove: remove };
} )();
