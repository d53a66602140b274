/*
 * Shows an attachment in the web client: AttachmentDisplay.show( container, path ) asks the service method
 * "attachmentdisplay.getattachmentdata" for the attachment's display type and its source or content, and shows an
 * image, video or PDF from its source, a text or HTML content as it is, and a link to download anything else.
 */
var AttachmentDisplay = ( function() {
    function msg( key ) {
        return ( window.i18nMessages && window.i18nMessages[key] ) || key;
    }

    function show( container, path ) {
        container.innerHTML = '';
        container.classList.add( 'attachmentdisplay' );
        return fetch( 'service/attachmentdisplay.getattachmentdata', {
            method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify( { path: path } )
        } ).then( function( response ) {
            return response.ok ? response.json() : response.text().then( function( text ) { throw new Error( text ); } );
        } ).then( function( data ) {
            var source = data.jsonSerializedSource ? JSON.parse( data.sourceOrContent ) : data.sourceOrContent;
            var element;
            switch( data.displayType ) {
                case 'image':
                case 'thumbnail':
                    element = document.createElement( 'img' );
                    element.src = source.url || source;
                    break;
                case 'video':
                    element = document.createElement( 'video' );
                    element.controls = true;
                    element.src = source.url || source;
                    break;
                case 'pdf':
                    element = document.createElement( 'iframe' );
                    element.src = source.url || source;
                    break;
                case 'plaintext':
                    element = document.createElement( 'pre' );
                    element.textContent = source;
                    break;
                case 'unknown':
                    element = document.createElement( 'a' );
                    element.href = path;
                    element.textContent = data.name || path;
                    break;
                default:
                    element = document.createElement( 'div' );
                    element.innerHTML = source;
            }
            element.classList.add( 'attachmentdisplay-' + data.displayType );
            container.appendChild( element );
        } ).catch( function( e ) {
            var error = document.createElement( 'p' );
            error.className = 'attachmentdisplay-error';
            error.textContent = e.message || msg( 'attachmentdisplay.notfound' );
            container.appendChild( error );
        } );
    }

    return { show: show };
} )();
