/*
 * The list of the configuration page "configuration.autotext": loads the auto texts through the service method
 * "autotext.loadavailableautotexts" with the chosen filter and search text, shows them by group, and opens the
 * edit mask (configuration.autotext.edit.js) for an entry or a new auto text.
 */
var AutoTextConfig = ( function() {
    function call( method, payload, form ) {
        var init = { method: 'POST', credentials: 'same-origin' };
        if( form ) {
            init.body = form;
        } else {
            init.headers = { 'Content-Type': 'application/json' };
            init.body = JSON.stringify( payload || {} );
        }
        return fetch( 'config/service/' + method, init ).then( function( response ) {
            return response.ok ? response.text().then( function( text ) { return text ? JSON.parse( text ) : null; } )
                               : response.text().then( function( text ) { throw new Error( text ); } );
        } );
    }

    function element( tag, className, text ) {
        var e = document.createElement( tag );
        if( className ) {
            e.className = className;
        }
        if( text != null ) {
            e.textContent = text;
        }
        return e;
    }

    function load() {
        var filter = document.getElementById( 'autotext-filter' ).value;
        var search = document.getElementById( 'autotext-search' ).value;
        return call( 'autotext.loadavailableautotexts', { filter: filter, searchfilter: search } ).then( function( data ) {
            var list = document.getElementById( 'autotext-list' );
            list.innerHTML = '';
            Array.prototype.forEach.call( document.querySelectorAll( '.autotext-adminonly' ), function( option ) {
                option.hidden = !data.userIsAdmin;
            } );
            data.groups.forEach( function( group ) {
                var section = element( 'div', 'autotext-group' );
                section.appendChild( element( 'h3', null, group || 'Without group' ) );
                data.entries.filter( function( entry ) { return entry.groupLabel === group; } ).forEach( function( entry ) {
                    var item = element( 'div', 'autotext-entry' + ( entry.shared ? ' autotext-shared' : '' ), entry.label );
                    if( entry.shortcut ) {
                        item.appendChild( element( 'span', 'autotext-shortcut', entry.shortcut ) );
                    }
                    item.onclick = function() { AutoTextEdit.open( entry.id, null ); };
                    section.appendChild( item );
                } );
                list.appendChild( section );
            } );
        } );
    }

    function init() {
        document.getElementById( 'autotext-filter' ).onchange = load;
        document.getElementById( 'autotext-search' ).oninput = load;
        document.getElementById( 'autotext-new' ).onclick = function() { AutoTextEdit.open( null, null ); };
        call( 'autotext.autotexticon' ).then( function( url ) { document.getElementById( 'autotext-icon' ).src = url; } );
        return load();
    }

    return { call: call, element: element, load: load, init: init };
} )();

document.addEventListener( 'DOMContentLoaded', function() {
    if( document.getElementById( 'autotext-page' ) ) {
        AutoTextConfig.init();
    }
} );
