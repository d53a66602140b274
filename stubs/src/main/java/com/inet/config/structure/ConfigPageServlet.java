/*
 * Stand-in for the host framework's configuration pages service; the start serves it under
 * /config/page/*:
 * - GET /config/page/<page key>: the page (a registered ConfigPage or a child of one) with the
 *   structure that the registered ConfigStructureProviders the current user may use (he holds one
 *   of their required permissions) build for him, limited to
 *   the groups the page includes, as JSON; 404 for an unknown page, 403 if the page does not allow
 *   the current user.
 * - POST /config/page/<page key> with a JSON object of changed values (a string as it is, any
 *   other JSON as its text): every provider validates every category of the page; a refused value
 *   gives 400 with the messages and nothing is saved; otherwise each value is saved by the provider
 *   that added its field, and the configuration is written. With ?category=<key> the values (of a
 *   row dialog) are only validated for that category.
 * ?advanced=true builds all settings, not only the common ones. A ClientMessageException gives 400,
 * an AccessDeniedException 403, each with its message as text.
 */
package com.inet.config.structure;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Serves the configuration pages.
 */
public class ConfigPageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        run( req, resp, false );
    }

    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        run( req, resp, true );
    }

    private static void run( HttpServletRequest req, HttpServletResponse resp, boolean post ) throws IOException {
        try {
            Map<String, String> changed = post ? readValues( req ) : Collections.emptyMap();
            Configuration config = ConfigurationManager.getInstance().getCurrent();
            ConfigStructureSettings settings = new ConfigStructureSettings( config, changed, ClientLocale.getThreadLocale() );
            List<ConfigStructureProvider> providers = allowedProviders();
            ConfigStructure structure = new ConfigStructure( providers, Boolean.parseBoolean( req.getParameter( "advanced" ) ), settings );
            String pageKey = req.getPathInfo() == null ? "" : req.getPathInfo().substring( 1 );
            ConfigPage page = find( pageKey, ServerPluginManager.getInstance().get( ConfigPage.class ), structure );
            if( page == null ) {
                send( resp, HttpServletResponse.SC_NOT_FOUND, "text/plain", "no configuration page " + pageKey );
            } else if( !page.isAccessAllowed() ) {
                send( resp, HttpServletResponse.SC_FORBIDDEN, "text/plain", "access to " + pageKey + " denied" );
            } else if( post ) {
                validateAndSave( req, resp, page, providers, structure, settings, changed );
            } else {
                send( resp, HttpServletResponse.SC_OK, "application/json", new Json().toJson( describe( page, structure ) ) );
            }
        } catch( ClientMessageException e ) {
            send( resp, HttpServletResponse.SC_BAD_REQUEST, "text/plain", e.getMessage() );
        } catch( AccessDeniedException e ) {
            send( resp, HttpServletResponse.SC_FORBIDDEN, "text/plain", e.getMessage() );
        }
    }

    private static void validateAndSave( HttpServletRequest req, HttpServletResponse resp, ConfigPage page, List<ConfigStructureProvider> providers,
                                         ConfigStructure structure, ConfigStructureSettings settings, Map<String, String> changed ) throws IOException {
        List<String> categoryKeys = new ArrayList<>();
        Map<String, ConfigProperty> fields = new LinkedHashMap<>();
        for( ConfigGroup group : groupsOf( page, structure ) ) {
            for( ConfigCategory category : structure.getCategories( group.getKey() ) ) {
                categoryKeys.add( category.getKey() );
                for( ConfigPropertyGroup propertyGroup : structure.getPropertyGroups( category.getKey() ) ) {
                    structure.getProperties( propertyGroup.getKey() ).forEach( p -> fields.putIfAbsent( p.getKey(), p ) );
                }
            }
        }
        String dialogCategory = req.getParameter( "category" );
        if( dialogCategory == null ) {
            for( String key : changed.keySet() ) {
                if( !fields.containsKey( key ) ) {
                    throw new ClientMessageException( "The page " + page.getPageKey() + " has no field " + key );
                }
            }
        } else {
            categoryKeys = Collections.singletonList( dialogCategory );
        }
        ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
        ArrayList<ConfigConditionAction> conditions = new ArrayList<>();
        for( String categoryKey : categoryKeys ) {
            for( ConfigStructureProvider provider : providers ) {
                provider.validate( categoryKey, messages, conditions, settings );
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put( "messages", messages );
        answer.put( "conditions", conditions );
        boolean valid = messages.stream().noneMatch( m -> m.getType() == ConfigValidationMsg.Type.Invalid );
        if( valid && dialogCategory == null ) {
            Map<String, ConfigStructure.SaveState> saved = new LinkedHashMap<>();
            for( Map.Entry<String, String> entry : changed.entrySet() ) {
                ConfigProperty field = fields.get( entry.getKey() );
                saved.put( entry.getKey(), structure.getProvider( field ).save( entry.getKey(), entry.getValue(), settings ) );
            }
            try {
                ConfigurationManager.getInstance().getCurrent().flush();
            } catch( BackingStoreException e ) {
                throw new IOException( e );
            }
            answer.put( "saved", saved );
        }
        send( resp, valid ? HttpServletResponse.SC_OK : HttpServletResponse.SC_BAD_REQUEST, "application/json", new Json().toJson( plain( answer ) ) );
    }

    /**
     * The page's data, its accessible children and its groups down to the fields.
     */
    private static Map<String, Object> describe( ConfigPage page, ConfigStructure structure ) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put( "pageKey", page.getPageKey() );
        json.put( "parentKey", page.getParentKey() );
        json.put( "shortDisplayName", page.getShortDisplayName() );
        json.put( "fullDisplayName", page.getFullDisplayName() );
        json.put( "description", page.getDescription() );
        json.put( "helpKey", page.getHelpKey() );
        json.put( "priority", page.getOptionalPriority() );
        json.put( "icon", plain( page.getIconURL() ) );
        json.put( "templateUrl", page.getRelativeTemplateUrl() );
        List<Object> children = new ArrayList<>();
        for( ConfigPage child : page.getChildren( structure ) ) {
            if( child.isAccessAllowed() ) {
                Map<String, Object> childJson = new LinkedHashMap<>();
                childJson.put( "pageKey", child.getPageKey() );
                childJson.put( "shortDisplayName", child.getShortDisplayName() );
                children.add( childJson );
            }
        }
        json.put( "children", children );
        List<Object> groups = new ArrayList<>();
        for( ConfigGroup group : groupsOf( page, structure ) ) {
            Map<String, Object> groupJson = plainFields( group );
            List<Object> categories = new ArrayList<>();
            for( ConfigCategory category : structure.getCategories( group.getKey() ) ) {
                Map<String, Object> categoryJson = plainFields( category );
                categoryJson.put( "icon", plain( structure.getCategoryIcon( category.getKey() ) ) );
                List<Object> propertyGroups = new ArrayList<>();
                for( ConfigPropertyGroup propertyGroup : structure.getPropertyGroups( category.getKey() ) ) {
                    Map<String, Object> propertyGroupJson = plainFields( propertyGroup );
                    propertyGroupJson.put( "properties", plain( structure.getProperties( propertyGroup.getKey() ) ) );
                    propertyGroups.add( propertyGroupJson );
                }
                categoryJson.put( "propertyGroups", propertyGroups );
                categories.add( categoryJson );
            }
            groupJson.put( "categories", categories );
            groups.add( groupJson );
        }
        json.put( "groups", groups );
        return json;
    }

    /**
     * @return the registered providers of which the current user holds one of the required
     *         permissions (all of them for a provider that requires none)
     */
    private static List<ConfigStructureProvider> allowedProviders() {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        List<ConfigStructureProvider> providers = new ArrayList<>();
        for( ConfigStructureProvider provider : ServerPluginManager.getInstance().get( ConfigStructureProvider.class ) ) {
            Permission[] required = provider.getRequiredPermissions();
            if( required.length == 0 || SystemPermissionChecker.hasAnyPermission( user, required ) ) {
                providers.add( provider );
            }
        }
        return providers;
    }

    private static List<ConfigGroup> groupsOf( ConfigPage page, ConfigStructure structure ) {
        List<ConfigGroup> groups = new ArrayList<>( structure.getGroups() );
        groups.removeIf( group -> !page.getIncludedConfigGroups( structure ).contains( group.getKey() ) );
        return groups;
    }

    private static ConfigPage find( String pageKey, List<ConfigPage> pages, ConfigStructure structure ) {
        for( ConfigPage page : pages ) {
            ConfigPage found = pageKey.equals( page.getPageKey() ) ? page : find( pageKey, page.getChildren( structure ), structure );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }

    /**
     * The posted JSON object as key to value: a string as it is, any other JSON as its text.
     */
    private static Map<String, String> readValues( HttpServletRequest req ) throws IOException {
        String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        Map<String, String> values = new LinkedHashMap<>();
        if( body.isBlank() ) {
            return values;
        }
        try {
            for( Map.Entry<String, JsonElement> entry : JsonParser.parseString( body ).getAsJsonObject().entrySet() ) {
                JsonElement value = entry.getValue();
                values.put( entry.getKey(), value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString() );
            }
        } catch( RuntimeException e ) {
            throw new ClientMessageException( "The changed values must be a JSON object: " + e.getMessage() );
        }
        return values;
    }

    /**
     * A copy of a value made of plain lists and maps, so that the JSON writer sees no anonymous
     * collection classes (which it would write as null); the objects of the structure model become
     * maps of their fields, a URL its text.
     */
    private static Object plain( Object value ) {
        if( value == null || value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Enum ) {
            return value;
        } else if( value instanceof URL ) {
            return value.toString();
        } else if( value instanceof Collection ) {
            List<Object> list = new ArrayList<>();
            ( (Collection<?>)value ).forEach( element -> list.add( plain( element ) ) );
            return list;
        } else if( value.getClass().isArray() ) {
            List<Object> list = new ArrayList<>();
            for( int i = 0; i < Array.getLength( value ); i++ ) {
                list.add( plain( Array.get( value, i ) ) );
            }
            return list;
        } else if( value instanceof Map ) {
            Map<String, Object> map = new LinkedHashMap<>();
            ( (Map<?, ?>)value ).forEach( ( k, v ) -> map.put( String.valueOf( k ), plain( v ) ) );
            return map;
        }
        for( Class<?> c = value.getClass(); c != null; c = c.getSuperclass() ) {
            if( c.getName().startsWith( "com.inet.config.structure." ) ) {
                return plainFields( value );
            }
        }
        return value;
    }

    /**
     * The fields of an object (of its super classes first) as a map, each value plain.
     */
    private static Map<String, Object> plainFields( Object value ) {
        List<Class<?>> classes = new ArrayList<>();
        for( Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass() ) {
            classes.add( 0, c );
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for( Class<?> c : classes ) {
            for( Field field : c.getDeclaredFields() ) {
                if( Modifier.isStatic( field.getModifiers() ) || Modifier.isTransient( field.getModifiers() ) || field.isSynthetic() ) {
                    continue;
                }
                try {
                    field.setAccessible( true );
                    map.put( field.getName(), plain( field.get( value ) ) );
                } catch( ReflectiveOperationException | RuntimeException e ) {
                    // a field that can not be read is left out
                }
            }
        }
        return map;
    }

    private static void send( HttpServletResponse resp, int status, String contentType, String body ) throws IOException {
        resp.setStatus( status );
        resp.setContentType( contentType + ";charset=UTF-8" );
        resp.getWriter().write( body == null ? "" : body );
    }
}
