/*
 * The HelpDesk part of the configuration application: an element with the id "helpdesk-config" shows the
 * server's instance name, version and the port of the client connector, as /multicast answers them, with the
 * client texts (window.i18nMessages) of the HelpDesk.
 */
var HelpDeskConfig = ( function() {
    function msg( key ) {
        return ( window.i18nMessages && window.i18nMessages[key] ) || key;
    }

    function row( table, label, value ) {
        var tr = document.createElement( 'tr' );
        var th = document.createElement( 'th' );
        th.textContent = msg( label );
        var td = document.createElement( 'td' );
        td.textContent = value == null ? '' : String( value );
        tr.appendChild( th );
        tr.appendChild( td );
        table.appendChild( tr );
    }

    function show( container ) {
        container.innerHTML = '';
        var title = document.createElement( 'h2' );
        title.textContent = msg( 'helpdeskconfig.title' );
        container.appendChild( title );
        return fetch( 'multicast', { credentials: 'same-origin' } ).then( function( response ) {
            if( !response.ok ) {
                throw new Error( response.status );
            }
            return response.json();
        } ).then( function( data ) {
            var table = document.createElement( 'table' );
            table.className = 'helpdesk-config-table';
            row( table, 'helpdeskconfig.instance', data.name );
            row( table, 'helpdeskconfig.version', data.version );
            row( table, 'helpdeskconfig.port', data.port );
            container.appendChild( table );
        } ).catch( function() {
            var error = document.createElement( 'p' );
            error.className = 'helpdesk-config-error';
            error.textContent = msg( 'helpdeskconfig.unavailable' );
            container.appendChild( error );
        } );
    }

    document.addEventListener( 'DOMContentLoaded', function() {
        var container = document.getElementById( 'helpdesk-config' );
        if( container ) {
            show( container );
        }
    } );
    return { show: show };
} )();
