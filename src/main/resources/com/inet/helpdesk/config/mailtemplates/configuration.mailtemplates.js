/*
 * The list of the configuration page "configuration.mailtemplates": loads the template sets and languages
 * ("mailtemplates.loadmailtemplatessettings"), the templates of the chosen set and language with the search text
 * ("mailtemplates.loadmailtemplates"), creates and deletes sets and deletes languages, and opens the edit mask
 * (configuration.mailtemplates.edit.js) for a template.
 */
var MailTemplatesConfig = ( function() {
    function call( method, payload ) {
        return fetch( 'config/service/' + method, {
            method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify( payload || {} )
        } ).then( function( response ) {
            return response.ok ? response.text().then( function( text ) { return text ? JSON.parse( text ) : null; } )
                               : response.text().then( function( text ) { throw new Error( text ); } );
        } );
    }

    function byId( id ) {
        return document.getElementById( id );
    }

    function fill( select, entries ) {
        var chosen = select.value;
        select.innerHTML = '';
        ( entries || [] ).forEach( function( entry ) {
            var option = document.createElement( 'option' );
            option.value = entry.key;
            option.textContent = entry.displayName;
            select.appendChild( option );
        } );
        if( chosen ) {
            select.value = chosen;
        }
    }

    function loadSettings() {
        return call( 'mailtemplates.loadmailtemplatessettings' ).then( function( settings ) {
            fill( byId( 'mailtemplates-set' ), settings.sets );
            fill( byId( 'mailtemplates-lang' ), settings.languages );
            return loadTemplates();
        } );
    }

    function loadTemplates() {
        var request = { set: byId( 'mailtemplates-set' ).value, lang: byId( 'mailtemplates-lang' ).value, searchTerm: byId( 'mailtemplates-search' ).value };
        return call( 'mailtemplates.loadmailtemplates', request ).then( function( data ) {
            var list = byId( 'mailtemplates-list' );
            list.innerHTML = '';
            ( data.templates || [] ).forEach( function( template ) {
                var entry = document.createElement( 'div' );
                entry.className = 'mailtemplates-entry';
                entry.textContent = template.name;
                if( template.description ) {
                    var description = document.createElement( 'span' );
                    description.className = 'mailtemplates-entrydescription';
                    description.textContent = template.description;
                    entry.appendChild( description );
                }
                entry.addEventListener( 'click', function() {
                    MailTemplatesEdit.open( template.name, request.set, request.lang, loadTemplates );
                } );
                list.appendChild( entry );
            } );
        } );
    }

    function init() {
        if( !byId( 'mailtemplates-page' ) ) {
            return;
        }
        byId( 'mailtemplates-set' ).addEventListener( 'change', loadTemplates );
        byId( 'mailtemplates-lang' ).addEventListener( 'change', loadTemplates );
        byId( 'mailtemplates-search' ).addEventListener( 'input', loadTemplates );
        byId( 'mailtemplates-newset' ).addEventListener( 'click', function() {
            var name = window.prompt( 'Set' );
            if( name ) {
                call( 'mailtemplates.createset', { set: name } ).then( loadSettings ).catch( function( e ) { window.alert( e.message ); } );
            }
        } );
        byId( 'mailtemplates-deleteset' ).addEventListener( 'click', function() {
            call( 'mailtemplates.deleteset', { set: byId( 'mailtemplates-set' ).value } ).then( loadSettings ).catch( function( e ) { window.alert( e.message ); } );
        } );
        byId( 'mailtemplates-deletelang' ).addEventListener( 'click', function() {
            call( 'mailtemplates.deletelang', { set: byId( 'mailtemplates-set' ).value, lang: byId( 'mailtemplates-lang' ).value } ).then( loadSettings )
                .catch( function( e ) { window.alert( e.message ); } );
        } );
        loadSettings();
    }

    document.addEventListener( 'DOMContentLoaded', init );
    return { call: call, reload: loadSettings };
} )();
