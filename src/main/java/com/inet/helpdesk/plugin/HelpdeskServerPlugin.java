/*
 * Registers the helpdesk server's connectors, packet handlers, servlets, user and group field
 * definitions, ticket views, ticket extensions and attachment viewers with the plugin manager, and
 * then starts the server. registerExtension builds the connectors and keeps several of them in
 * fields. init later starts the initializer and calls init on those same objects, so init relies
 * on registerExtension having run first. In help-center mode registerExtension stops after the
 * application description and icons, and init returns at once; those fields stay null, which reset
 * checks for. Work that needs the database is deferred into registered ConnectionCreationListener
 * callbacks, and registrations tied to optional plugins are wrapped in runIfPluginLoaded.
 */
package com.inet.helpdesk.plugin;

import com.inet.authentication.LoginListener;
import com.inet.classloader.I18nMessages;
import com.inet.collaboration.bot.BotCommand;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.fieldsettings.user.UserFieldSettingsManagerFactory;
import com.inet.fieldsettings.user.extension.UserFieldSettingsPropertyExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.attachmentdisplay.AttachmentDisplay;
import com.inet.helpdesk.attachmentdisplay.CalendarAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ClearReportsAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.HtmlTextAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ImageAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.MailAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.PDFAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.PlainTextAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.VCardPackageAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.VideoAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ZipAttachmentDisplayProvider;
import com.inet.helpdesk.bot.TicketCreationMultiCommand;
import com.inet.helpdesk.bot.TicketInfoBotCommand;
import com.inet.helpdesk.bot.TicketSearchBotCommand;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.HDConfigStructureProvider;
import com.inet.helpdesk.config.HDConfigStructureProviderTicketSettings;
import com.inet.helpdesk.config.HDConfigStructureProviderTicketValues;
import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.helpdesk.config.ITILConfigStructureProvider;
import com.inet.helpdesk.config.LocalizedKeyListFactory;
import com.inet.helpdesk.config.PWAPromptFilterSupporter;
import com.inet.helpdesk.config.ScaledTicketValueIcon;
import com.inet.helpdesk.config.autotext.AutoTextConfigPage;
import com.inet.helpdesk.config.autotext.handler.AutoTextIcon;
import com.inet.helpdesk.config.autotext.handler.CreateOrEditAutoText;
import com.inet.helpdesk.config.autotext.handler.DeleteAutoText;
import com.inet.helpdesk.config.autotext.handler.LoadAvailableAutoTexts;
import com.inet.helpdesk.config.autotext.handler.SaveAutoText;
import com.inet.helpdesk.config.mailtemplates.MailTemplatesConfigPage;
import com.inet.helpdesk.config.mailtemplates.handler.CreateSetHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteLangHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteMailTemplateHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteSetHandler;
import com.inet.helpdesk.config.mailtemplates.handler.LoadDefaultMailTemplatesHandler;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailConfigSettings;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailTemplates;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailTemplatesEditor;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailTemplatesSettings;
import com.inet.helpdesk.config.mailtemplates.handler.LoadTemplateDataHandler;
import com.inet.helpdesk.config.mailtemplates.handler.MoveMailTemplateHandler;
import com.inet.helpdesk.config.mailtemplates.handler.SaveMailConfigSettings;
import com.inet.helpdesk.config.mailtemplates.handler.SaveMailTemplatesEditor;
import com.inet.helpdesk.config.pages.ServerConfigPage;
import com.inet.helpdesk.config.pages.TemplatesConfigPage;
import com.inet.helpdesk.config.pages.TicketConfigPage;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.core.data.ActionCreationNotificator;
import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.Searcher;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.SessionServerDataProvider;
import com.inet.helpdesk.core.data.StatisticsConnector;
import com.inet.helpdesk.core.data.SwingClientActiveUsersInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.data.valueprovider.CategoryByIDValueProvider;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateReaStepTextExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerGroupId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLanguage;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLocationId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLocationInfo;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.AccessSearchTag;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.subview.TicketFieldSubViewGrouping;
import com.inet.helpdesk.data.ActionCreationNotificatorImpl;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.DBUpdateComponent;
import com.inet.helpdesk.data.DataImportConnectorImpl;
import com.inet.helpdesk.data.DbWriterImpl;
import com.inet.helpdesk.data.DeleteTicketsImpl;
import com.inet.helpdesk.data.ImagesConnectorImpl;
import com.inet.helpdesk.data.LocalizationBundleImpl;
import com.inet.helpdesk.data.LocationDataAccessImpl;
import com.inet.helpdesk.data.MaintenanceConnectorImpl;
import com.inet.helpdesk.data.ProcessingImp;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.data.ServerValuesConnectorImpl;
import com.inet.helpdesk.data.SessionServerDataProviderImpl;
import com.inet.helpdesk.data.StatisticsConnectorImpl;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.data.UserGroupDataAccessImpl;
import com.inet.helpdesk.data.itil.GeneratedAttributeItilCountEventListener;
import com.inet.helpdesk.data.itil.ItilChangedTicketEventListener;
import com.inet.helpdesk.data.itil.ItilLinkManagerImpl;
import com.inet.helpdesk.data.valueprovider.QueryValueProvider;
import com.inet.helpdesk.logging.EventLogTicketEventListener;
import com.inet.helpdesk.logging.MailErrorEventLogDescription;
import com.inet.helpdesk.logging.TemplateEventLogDescription;
import com.inet.helpdesk.logging.TicketEventLogDescription;
import com.inet.helpdesk.login.ComputerNameSetter;
import com.inet.helpdesk.mail.AutoMailerFactoryImpl;
import com.inet.helpdesk.mail.reader.EmailAccountIdConfigMigrator;
import com.inet.helpdesk.notification.EmailErrorNotificationGroup;
import com.inet.helpdesk.notification.ResourceNotificationGroup;
import com.inet.helpdesk.plugin.process.OldProcessEntryPoint;
import com.inet.helpdesk.plugins.reporting.server.ReportingServerPluginRegistration;
import com.inet.helpdesk.search.SearcherImpl;
import com.inet.helpdesk.server.ServerPacketHandler;
import com.inet.helpdesk.servlets.DictionariesServlet;
import com.inet.helpdesk.servlets.ImagesServlet;
import com.inet.helpdesk.servlets.MulticastServlet;
import com.inet.helpdesk.servlets.konnekterproxy.KonnekterProxy;
import com.inet.helpdesk.servlets.rpc.JsonRpcServlet;
import com.inet.helpdesk.servlets.rpc.RpcImagesServlet;
import com.inet.helpdesk.servlets.rpc.handler.BundleTicketsHandler;
import com.inet.helpdesk.servlets.rpc.handler.CopyDeleteDeviceHandler;
import com.inet.helpdesk.servlets.rpc.handler.CurrentUserHandler;
import com.inet.helpdesk.servlets.rpc.handler.ListTempUsersHandler;
import com.inet.helpdesk.servlets.rpc.handler.PluginsPacketHandler;
import com.inet.helpdesk.servlets.rpc.handler.UserDetailHandler;
import com.inet.helpdesk.servlets.rpc.handler.UserResponseCreator;
import com.inet.helpdesk.servlets.rpc.handler.UserSearchHandler;
import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.communication.DeleteTickets;
import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.communication.UpdateTicketLinks;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.util.SqlUtilities;
import com.inet.helpdesk.startup.LoadDefaultLocationVetoListener;
import com.inet.helpdesk.swing.UpdateTicketLinksImpl;
import com.inet.helpdesk.theme.HelpDeskThemeService;
import com.inet.helpdesk.ticketmanager.NewTicketDataConnectorImpl;
import com.inet.helpdesk.ticketmanager.TicketManagerFactoryImpl;
import com.inet.helpdesk.ticketmanager.adapt.TicketEventToTicketChangeListener;
import com.inet.helpdesk.ticketmanager.dupcontent.DuplicatedContentExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.AppointmentTimeActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.BundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.CloseTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.CreateTicketFromMailExtension;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineMahnenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineUpdateExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.EscalateOrAuthorizeTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ReactivateTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ReopenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.UnbundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.helpdesk.ticketview.ItilMasterSubViewGroupingEventListener;
import com.inet.helpdesk.ticketview.TicketViewGroupEventListener;
import com.inet.helpdesk.ticketview.TicketViewManagerImpl;
import com.inet.helpdesk.ticketview.TicketViewTicketEventListener;
import com.inet.helpdesk.ticketview.TicketViewUserEventListener;
import com.inet.helpdesk.ticketview.UserFieldsWithClientSettingsForTicketList;
import com.inet.helpdesk.ticketview.standardviews.InquiryTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.LastEditorTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.OpenTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.OwnTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SharedWithMeTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SupervisorTicketViewDefinition;
import com.inet.helpdesk.ticketview.subview.ItilMasterSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ItilSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.MyResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.PrioritySubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.SupervisorSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.UserFieldSubViewGrouping;
import com.inet.helpdesk.userfields.HDUserFieldSettingPropertyExtension;
import com.inet.helpdesk.userfields.HDUserFieldsConfigStructureProvider;
import com.inet.helpdesk.userfields.UserFieldSettingManagerHD;
import com.inet.helpdesk.usersandgroups.DisableMyUserFieldsModifier;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUserImportFieldValueModifier;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.LocaleFilter;
import com.inet.helpdesk.usersandgroups.UnchangeableParentFieldValueModifier;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManagerFactory;
import com.inet.helpdesk.usersandgroups.ui.HDUserOrGroupAdditionalDetailProvider;
import com.inet.helpdesk.usersandgroups.ui.MaxUserDetails;
import com.inet.helpdesk.usersandgroups.ui.NamedUserDetails;
import com.inet.helpdesk.usersandgroups.ui.ResourceGroupDeletionHandler;
import com.inet.helpdesk.usersandgroups.ui.ResourcesPermissionPatcher;
import com.inet.helpdesk.usersandgroups.ui.SetAsDefaultGUIPreferencesCustomUserAction;
import com.inet.helpdesk.usersandgroups.ui.SupportersPermissionPatcher;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettings;
import com.inet.helpdesk.usersandgroups.ui.effectiveactions.EffectiveActionsHandler;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.GeneralResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.LumpSumUserFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.MembersResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.NotificationSettingsResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.PermissionsGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesGuestFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesMasterFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesStandardUserFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.WorkingHoursResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.AllowedActionsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.EscalationGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.OtherResourcesGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResHourRangeGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResNotificationSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.TimerFromResSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.AllowedActionsUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDLoginsUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDOptionStringUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDStringUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ImportedHintUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LanguageUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LocationUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LumpSumUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.SupervisableGroupUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ValueProviderUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.filter.DispatcherUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.EndUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.NamedUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.ResourceGroupsFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.SupporterUserFilter;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManagerFactory;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketSearchHandler;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.angular.PWAPromptFilter;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.group.CurrencyGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.EmailGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupNameFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.MembersGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.ParentIdGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.PermissionGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.MembershipsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiConsumer;

import javax.servlet.Filter;
import javax.servlet.http.HttpSessionListener;

import srv.ConfigurationInitializer;
import srv.HdConnectorStatisticsProvider;
import srv.ServerInitializer;
import srv.ServerInterface;
import srv.ServerUtilities;
import srv.controller.ResourceDataReloaderForOOC;
import srv.controller.ticket.timeline.TimelineDataHandlerImpl;

/**
 * The server implementation
 */
@SuppressWarnings("nls")
@PluginInfo(  //
        id = HelpdeskServerPlugin.PLUGIN_ID, //
        dependencies = "reporting;mail", //
        optionalDependencies = "remotegui;theme;statistics;webapi.core;attachments;configuration;ticketlist;collaboration;fieldsettings;oauth.connection;inventory", //
        packages = "com.inet.helpdesk.plugin;com.inet.helpdesk.core;com.inet.helpdesk.shared;com.inet.helpdesk.theme;com.inet.helpdesk.config;com.inet.jj.srv;com.inet.dbupdater;com.inet.helpdesk.usersandgroups;com.inet.helpdesk.webapi;com.inet.plugin.client;com.inet.plugin.extensionpoint.abstracts;com.inet.helpdesk.bot", //
        group = "system;tickets;webapi", //
        flags = "core", //
        internal = "Konnekter-Server.jar;rhino.jar", //
        icon = "com/inet/helpdesk/images/user/helpdesk_64.png", //
        version = "23.10.207"
)
public class HelpdeskServerPlugin implements ServerPlugin, CoreServerPlugin {

    /**
     * Plugin id
     */
    public static final String PLUGIN_ID = "helpdesk";

    /*
     * veto type for the start of the HelpDesk server
     */
    public static final VetoType HD_SERVER_START = new VetoType( "HD Server Start", 200 );

    /**
     * Message bundles resolved through this class. MSG_CLIENT is also merged into the
     * configAppExtras.js client script in registerExtension, so the browser code receives the same
     * texts.
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.helpdesk.plugin.helpdeskconfig.i18n.LanguageResources", HelpdeskServerPlugin.class );
    public static final I18nMessages MSG_CONFIG = new I18nMessages( "com.inet.helpdesk.config.i18n.ConfigStructure", HelpdeskServerPlugin.class );
    public static final I18nMessages MSG_SERVER = new I18nMessages( "com.inet.helpdesk.i18n.LanguageResources", HelpdeskServerPlugin.class );

    /**
     * Created once when the class loads. They are registered as ConfigPage entries only from the
     * remotegui callback in registerExtension, and only when the ticketlist plugin is loaded as
     * well.
     */
    public static final ConfigPage CONFIG_PAGE_AUTOTEXT = new AutoTextConfigPage();
    public static final ConfigPage CONFIG_PAGE_MAILTEMPLATE = new MailTemplatesConfigPage();

    /**
     * Connectors and handlers created in registerExtension and kept so that init can call their
     * init methods. They remain null in help-center mode because registerExtension returns before
     * creating them.
     */
    private ServerValuesConnectorImpl serverValuesConnector;
    private ConnectionFactory connectionFactory;
    private ServerInitializer serverInitializer;
    private ServerDataConnectorImpl serverDataConnector;
    private NewTicketDataConnectorImpl ticketDataConnector;
    private BundleTicketsHandler bundleTicketsHandler;
    /**
     * The timeline handler is used in three roles: TimelineDataHandler, TicketEventListener, and
     * through a ConnectionCreationListener lambda that calls its init once a connection exists.
     */
    private TimelineDataHandlerImpl timelineDataHandler;
    /**
     * Registered as the DefaultValuesManager, but initialized only inside the tblOptionen
     * connection callback, using that callback's open connection. When the table has no row, that
     * callback returns before calling init.
     */
    private DefaultValueManagerImpl defaultValueManagerImpl;

    /**
     * Static listener assigned once in the static initializer. The UserEventListener that
     * registerExtension registers only forwards to it, so the deletion cleanup logic lives in one
     * place.
     */
    private static UserEventAdapter REMOVE_USERREFERENCES_ON_DELETE;

    static {
        // this sets the default name of the configuration
        ConfigurationManager.NAME_DEFAULT = HelpDeskInstanceName.get();

        // removes the references to a user account from tickets, reasteps and auto texts before the account is deleted
        REMOVE_USERREFERENCES_ON_DELETE = new UserEventAdapter() {
            @Override
            public void userAccountBeforeDeleted( UserAccount userAccount ) {
                // Runs while the account still exists, before it is deleted. Ticket and ReaStep
                // references are removed first. The user's auto texts are then cleaned through the
                // AutoTextManager single instance that registerExtension registers.
                TicketManager.getMaintenance().removeReferencesToUserAccountFromAllTicketsAndReaSteps( userAccount.getID() );
                ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class ).cleanUpAutoTextsOfUser( userAccount );
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    public void preInit( ServerPluginDescription spd ) {
        // Added during preInit, before registerExtension adds the ticket ID and email account
        // migrators. It is the first of the three configuration migrators this class adds, and the
        // only one added in help-center mode as well.
        ConfigurationManager.getInstance().addConfigurationMigrator( new PluginsIdMigrator() );

        // mkdirs reports failure by returning false, and that result is ignored. Only a thrown
        // error reaches the helpdesk log, and preInit then carries on with the remaining steps.
        try {
            // create the temp directory if it does not exist
            new File( System.getProperty( "java.io.tmpdir" ) ).mkdirs();
        } catch( Throwable e ) { // even when we can not create the directory at this point, we should continue
            HDLogger.error( e );
        }

        ConfigurationInitializer.setDefaultProperties();

        /**
         * This is for logging the uncaught exceptions to a file. Which will help us with debugging.
         */
        Thread.UncaughtExceptionHandler handler = ( thread, throwable ) -> {
            // The handler is shared by the current thread and as the JVM default for threads
            // without their own handler.
            // The relative path resolves against the working directory. Append mode keeps
            // earlier entries.
            try( FileOutputStream out = new FileOutputStream( "fatalError.txt", true ); //$NON-NLS-1$
                 PrintStream p = new PrintStream( out ) ) {
                // Each failure is appended to fatalError.txt, followed by a blank line that
                // separates entries, and is also printed to standard error. try-with-resources
                // closes the print stream and the file stream even when printing fails.
                throwable.printStackTrace( p );
                p.println();
                throwable.printStackTrace( System.err );
            } catch( IOException ex ) {
                // If fatalError.txt cannot be opened, the original throwable is never printed.
                // Only this I/O error is reported, to the helpdesk log and to standard error.
                HDLogger.error( ex );
                ex.printStackTrace( System.err );
            }
        };
        // Setting the handler on the calling thread replaces any handler that thread already had,
        // which the JVM default alone would not override. Other threads without their own handler
        // fall back to the default installed next.
        Thread.currentThread().setUncaughtExceptionHandler( handler );
        Thread.setDefaultUncaughtExceptionHandler( handler );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerHelp( HelpProviderContainer container ) {
        // The anonymous subclasses here have empty bodies, so the providers differ only in their
        // constructor arguments: key, numeric value and permissions. The manuals provider gets a
        // one-element permission array whose entry is null, and an empty key array.
        container.add( new HelpProviderImpl( "manuals", 1000, new Permission[]{ null } ) {
        }, new String[0] );
        // Page keys are matched in lower case by isVisible below. For example, a help page key
        // "Configuration.AutoText" matches "configuration.autotext". A page with an empty key
        // falls through to the default check.
        List<String> templateDefinitionPermissionPageKeys = Arrays.asList( "configuration", "configuration.autotext" );
        container.add( new ConfigHelpProvider( "configuration", 9100, Permission.CONFIGURATION ) {

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isVisible( HelpPage helpPage ) {
                // For the two listed pages the inherited permission check is bypassed. No
                // logged-in user hides them. Supporters see them. Anyone else needs CONFIGURATION
                // or TEMPLATE_DEFINITION, and a user with neither reaches the final return false.
                if( !StringFunctions.isEmpty( helpPage.getKey() ) && templateDefinitionPermissionPageKeys.contains( helpPage.getKey().toLowerCase() ) ) {
                    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                    if( currentUserAccount == null ) {
                        return false;
                    }
                    // Agenten (incl. Administratoren) immer sichtbar 
                    if( HDUsersAndGroups.isSupporter( currentUserAccount ) ) {
                        return true;
                    }
                    if( SystemPermissionChecker.hasAnyPermission( currentUserAccount, Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION ) ) {
                        return true;
                    }
                } else {
                    // Every other page goes through the standard ConfigHelpProvider check with the
                    // permission passed to this provider's constructor.
                    return super.isVisible( helpPage );
                }

                return false;
            }
        }, "configuration" );

        // adjustment of the standard usersandgroups help
        container.add( new HelpProviderImpl( "fieldsettings", 9335, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) {
        }, "fieldsettings" );

        // help for the templates
        container.add( new HelpProviderImpl( "templates", 9111,
                        new Permission[]{Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION} )//
        {
        }, "configuration" );

        // The user and group manager help is built with the same permission as the fieldsettings
        // help above, but is filed under its own key and numeric value.
        container.add( new HelpProviderImpl( "usersandgroupsmanager", 9211, //
                UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) {
        }, "usersandgroupsmanager" );

        // init guards Permission.valueOf against an IllegalArgumentException for a missing
        // permission. This lookup instead creates the permission if it does not exist, so
        // registering this help entry does not depend on the optional webapi.core plugin having
        // defined it.
        container.add( new HelpProviderImpl( "webapi", 9212, Permission.valueOfExistingOrCreate( "webapi.core" ) ) {
        }, "webapi.core" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm ) {
        // share the application description
        if( PLUGIN_ID.equals( spm.getCorePluginId() ) ) {
            // Only the plugin that the manager reports as core shares its application description.
            // getApplicationDescription builds a new object on every call, so this registered one
            // is its own instance.
            spm.register( ApplicationDescription.class, getApplicationDescription() );
        }

        // share icons
        spm.register( ImagesConnector.class, new ImagesConnectorImpl() );

        // Help-center mode keeps just the description and the icon connector. Everything below,
        // including the fields that init uses, stays unset, and init returns early under the same
        // check.
        if( ConfigurationManager.isHelpCenterMode() ) {
            // we do not need to register anything else
            return;
        }

        // Constructed only for the side effects of its constructor; the object is not kept.
        new ServerInterface();
        // Fetched before the registrations below. The same field backs the VetoPower registration,
        // the start call in init and the interrupt in reset.
        serverInitializer = ServerInitializer.getInstance();

        // Adds the logger names used by the helpdesk, reporting, mail, configuration, attachments
        // and server start code.
        CoreLoggers.addLoggers( new String[]{"HelpDesk", "Reporting", "Mail", "Config", "Attachments", "helpdeskserverstart"} );

        // One connection factory is shared by three config structure providers, the user data,
        // translation and maintenance connectors, the packet handlers, the tickets deleter and the
        // ticket data connector setup. It is also registered for lookup by other code.
        connectionFactory = new ConnectionFactoryImpl( ServerUtilities.getJJServer() );
        spm.register( ConfigStructureProvider.class, new HDConfigStructureProvider( connectionFactory ) );
        spm.register( ConfigStructureProvider.class, new HDConfigStructureProviderTicketValues( connectionFactory ) );
        spm.register( ConfigStructureProvider.class, new HDConfigStructureProviderTicketSettings( connectionFactory ) );
        spm.register( ConfigStructureProvider.class, new ITILConfigStructureProvider() );
        spm.register( ConfigPage.class, new ServerConfigPage() );
        spm.register( ConfigPage.class, new TicketConfigPage() );
        // runIfPluginLoaded receives a supplier of an Executable, here and in every guarded block
        // below. These three pages need both remotegui and, checked inside, ticketlist.
        spm.runIfPluginLoaded( "remotegui", () -> new Executable() {

            @Override
            public void execute() {
                if( spm.isPluginLoaded( "ticketlist" ) ) {
                    spm.register( ConfigPage.class, new TemplatesConfigPage() );
                    spm.register( ConfigPage.class, CONFIG_PAGE_AUTOTEXT );
                    spm.register( ConfigPage.class, CONFIG_PAGE_MAILTEMPLATE );
                }
            }
        } );

        // The initializer is registered in three roles: initializer status, plugin manager
        // listener and veto power. The third registration uses the field that was set from
        // getInstance above.
        spm.register( ServerInitializerStatus.class, ServerInitializer.getInstance() );
        spm.register( ServerPluginManagerListener.class, ServerInitializer.getInstance() );
        spm.register( VetoPower.class, serverInitializer );

        // These connectors are created before any of them is registered. serverDataConnector,
        // serverValuesConnector and ticketDataConnector go into fields for init. userDataConnector
        // stays local and is captured by a connection callback and by setupOnRegister further
        // down.
        serverDataConnector = new ServerDataConnectorImpl( ServerUtilities.getJJServer() );
        UserDataConnectorImpl userDataConnector = new UserDataConnectorImpl( connectionFactory );
        serverValuesConnector = new ServerValuesConnectorImpl();
        ticketDataConnector = new NewTicketDataConnectorImpl();

        spm.register( ServerValuesConnector.class, serverValuesConnector );
        spm.register( ServerDataConnector.class, serverDataConnector );
        spm.register( ConnectionFactory.class, connectionFactory );
        spm.register( UserDataConnector.class, userDataConnector );
        spm.register( TicketDataConnector.class, ticketDataConnector );
        // ServerUtilities.conti is registered as both a ticket event listener and the active-users
        // source. Its ticket access controller is registered a little further down and is also
        // passed to ticketDataConnector.init in init.
        spm.register( TicketEventListener.class, ticketDataConnector.getTicketEventListener() );
        spm.register( TicketEventListener.class, ServerUtilities.conti );
        spm.register( SwingClientActiveUsersInfo.class, ServerUtilities.conti );
        // Stored in a field because the same object is registered again later as a
        // TicketEventListener, and its init is deferred to a ConnectionCreationListener.
        timelineDataHandler = new TimelineDataHandlerImpl();
        spm.register( TimelineDataHandler.class, timelineDataHandler );
        TranslationTextConnector translationTextConnector = new TranslationTextConnectorImpl( connectionFactory );
        spm.register( TranslationTextConnector.class, translationTextConnector );
        spm.register( StatisticsConnector.class, new StatisticsConnectorImpl() );
        spm.register( DataImportConnector.class, new DataImportConnectorImpl() );
        MaintenanceConnectorImpl maintenanceConnector = new MaintenanceConnectorImpl( connectionFactory );
        spm.register( MaintenanceConnector.class, maintenanceConnector );
        spm.register( LocalizationBundle.class, new LocalizationBundleImpl() );
        spm.register( SqlUtilities.class, ServerUtilities.sqlUtilities );
        spm.register( Searcher.class, new SearcherImpl() );
        spm.register( TicketAccessInformationsProvider.class, ServerUtilities.conti.getTicketAccessController() );
        spm.register( SessionServerDataProvider.class, new SessionServerDataProviderImpl() );
        spm.register( AutoMailerFactory.class, new AutoMailerFactoryImpl() );
        spm.register( DBUpdateBackdoor.class, new DBUpdateComponent() );
        spm.register( ConnectorStatisticsProvider.class, new HdConnectorStatisticsProvider() );

        // Start register package handler
        ServerPacketHandler serverPacketHandler = new ServerPacketHandler( connectionFactory, serverDataConnector );
        // The same object serves packets and is the ServerDataAccess implementation, so both paths
        // act on one instance. The objects below follow the same pattern for DbWriter, Processing,
        // LocationDataAccess, UserGroupDataAccess, DeleteTickets and UpdateTicketLinks.
        spm.register( PacketHandler.class, serverPacketHandler );
        spm.register( ServerDataAccess.class, serverPacketHandler );

        // One response creator is shared by the plugins packet handler, the user search handler
        // and the user detail handler.
        UserResponseCreator builder = new UserResponseCreator();

        spm.register( PacketHandler.class, new PluginsPacketHandler( ServerInitializer.getInstance(), spm, builder ) );
        spm.register( PacketHandler.class, new UserSearchHandler( spm, builder ) );
        spm.register( PacketHandler.class, new UserDetailHandler( builder ) );
        spm.register( PacketHandler.class, new ListTempUsersHandler() );
        // Kept in a field as well as being registered as a packet handler.
        bundleTicketsHandler = new BundleTicketsHandler();
        spm.register( PacketHandler.class, bundleTicketsHandler );
        spm.register( PacketHandler.class, new CopyDeleteDeviceHandler() );
        spm.register( PacketHandler.class, new CurrentUserHandler( connectionFactory ) );

        DbWriterImpl writer = new DbWriterImpl();
        spm.register( PacketHandler.class, writer );
        spm.register( DbWriter.class, writer );
        ProcessingImp stepWriter = new ProcessingImp( ServerUtilities.getJJServer(), spm );
        spm.register( PacketHandler.class, stepWriter );
        spm.register( Processing.class, stepWriter );
        LocationDataAccessImpl customer = new LocationDataAccessImpl();
        spm.register( PacketHandler.class, customer );
        spm.register( LocationDataAccess.class, customer );
        UserGroupDataAccessImpl usergroup = new UserGroupDataAccessImpl();
        spm.register( PacketHandler.class, usergroup );
        spm.register( UserGroupDataAccess.class, usergroup );

        DeleteTicketsImpl deleter = new DeleteTicketsImpl( ServerUtilities.conti, connectionFactory );
        spm.register( PacketHandler.class, deleter );
        spm.register( DeleteTickets.class, deleter );

        // link management packages
        UpdateTicketLinksImpl updateTicketLinksImpl = new UpdateTicketLinksImpl();
        spm.register( PacketHandler.class, updateTicketLinksImpl );
        spm.register( UpdateTicketLinks.class, updateTicketLinksImpl);

        // registering servlets
        spm.register( PluginServlet.class, new DictionariesServlet() );
        spm.register( PluginServlet.class, new KonnekterProxy( ServerInitializer.getInstance() ) );
        spm.register( PluginServlet.class, new JsonRpcServlet( ServerInitializer.getInstance() ) );
        spm.register( PluginServlet.class, new ImagesServlet() );
        // The multicast servlet is registered under MDNSServletService rather than PluginServlet,
        // unlike the other servlets in this group.
        spm.register( MDNSServletService.class, new MulticastServlet() );
        spm.register( PluginServlet.class, new RpcImagesServlet() );
        spm.register( PluginServlet.class, new ClientPluginsServlet() );

        // user extensions
        spm.register( FieldValueModifier.class, new HDUserImportFieldValueModifier() );
        // Three field value modifiers are registered one after another: user import,
        // own-user-field disabling and unchangeable parent field. The resource group deletion
        // handler follows as a GroupDeletionHandler.
        spm.register( FieldValueModifier.class, new DisableMyUserFieldsModifier() );
        spm.register( FieldValueModifier.class, new UnchangeableParentFieldValueModifier() );
        spm.register( GroupDeletionHandler.class, new ResourceGroupDeletionHandler() );

        // Dependent to the remote GUI
        spm.runIfPluginLoaded( "remotegui", () -> new Executable() {

            @Override
            public void execute() {
                // Configuration application settings for plugin page
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                combinedFile.add( getClass(), "/com/inet/helpdesk/plugin/helpdeskconfig/helpdeskconfig.js" );
                combinedFile.addMessages( MSG_CLIENT );
                // configAppExtras.js receives contributions from several places in this method:
                // this helpdesk config script, the auto text scripts, the mail template scripts
                // and the attachment display script.
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );

                // The variable is reused for a new file. remotegui.lib.js also receives the user
                // and group renderer script below, and both pass the numeric value 200.
                combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                // The anonymous Executable itself, rather than HelpdeskServerPlugin.class, is
                // passed as the second argument for this bundle.
                combinedFile.addMessages( new I18nMessages( "com.inet.helpdesk.plugin.i18n.Application", this ) );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 200, "remotegui.lib.js", combinedFile ) );

                combinedFile = new FileCombiner.CombinedFile( "text/html", new URL[0] );
                combinedFile.add( getClass(), "/com/inet/helpdesk/config/pages/configuration.templates.html" );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configuration.templates.html", combinedFile ) );

                spm.register( PWAPromptFilter.class, new PWAPromptFilterSupporter() );
                // Runs only when usersandgroupsmanager is loaded in addition to remotegui. It adds
                // the renderer, the pre-deletion handling, the default GUI preferences action, the
                // reports and the effective actions scripts, plus the effective actions dialog
                // HTML, and registers EffectiveActionsHandler as a ServiceMethod.
                spm.runIfPluginLoaded( "usersandgroupsmanager", () -> new Executable() {

                    @Override
                    public void execute() {
                        // modify usersandgroupsmanager - user & group manager ui
                        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/renderer.js" );
                        combinedFile.addMessages( new I18nMessages( "com.inet.helpdesk.usersandgroups.ui.i18n.ClientResources", this ) );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 200, "remotegui.lib.js", combinedFile ) );

                        combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/predeletionhandler.js" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/setdefaultguipreferencesaction.js" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/usersandgroupsreports.js" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/effectiveactionscontroller.js" );
                        // This bundle carries HDFieldDisplayNameProvider.MSG, the same bundle used
                        // later in this method for the lump sum hint and the resource field
                        // labels.
                        combinedFile.addMessages( HDFieldDisplayNameProvider.MSG );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 200, "usersandgroupsmanager.js", combinedFile ) );

                        FileCombiner.CombinedFile effectiveActionsDialogHtml = new FileCombiner.CombinedFile( "text/html; charset=utf-8", new URL[0] );
                        effectiveActionsDialogHtml.add( getClass(), "/com/inet/helpdesk/usersandgroups/ui/client/effectiveactionsdialog.html" );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "effectiveactionsdialog.html", effectiveActionsDialogHtml ) );
                        spm.register( ServiceMethod.class, new EffectiveActionsHandler() );
                    }
                } );

                spm.runIfPluginLoaded( "configuration", () -> new Executable() {

                    @Override
                    public void execute() {
                        // Each configuration page gets its own HTML file under a distinct name.
                        // Both JavaScript pairs are appended to configAppExtras.js, with each edit
                        // script placed after its list script.
                        FileCombiner.CombinedFile combinedFile;
                        // AutoText
                        combinedFile = new FileCombiner.CombinedFile( "text/html", new URL[0] );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.html" );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configuration.autotext.html", combinedFile ) );
                        combinedFile = new FileCombiner.CombinedFile( "text/html", new URL[0] );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.edit.html" );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configuration.autotext.edit.html", combinedFile ) );
                        combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.js" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.edit.js" );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );

                        // MailTemplates
                        combinedFile = new FileCombiner.CombinedFile( "text/html", new URL[0] );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/configuration.mailtemplates.html" );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configuration.mailtemplates.html", combinedFile ) );
                        combinedFile = new FileCombiner.CombinedFile( "text/html", new URL[0] );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/configuration.mailtemplates.edit.html" );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configuration.mailtemplates.edit.html", combinedFile ) );
                        combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/configuration.mailtemplates.js" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/configuration.mailtemplates.edit.js" );
                        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );

                    }
                } );

                // Register resources to the theme plugin
                spm.runIfPluginLoaded( "theme", () -> new Executable() {

                    // Theme resources are LESS sources located with getResource, which returns
                    // null for a missing path. Their plain CSS counterparts are added to
                    // defaulttheme.css further down.
                    @Override
                    public void execute() {
                        // AttachmentDisplay
                        spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/helpdesk/attachmentdisplay/css/attachmentdisplay.less" ) ) );
                        // AutoText
                        spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/helpdesk/config/autotext/css/autotext.less" ) ) );
                        spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/helpdesk/config/autotext/css/autotext-sprites.less" ) ) );
                        // MailTemplates
                        spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates.less" ) ) );
                        spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates-sprites.less" ) ) );
                    }
                } );
            }
        } );

        // access the permission options so that they are initialized
        HdPermissions.OPTIONS.getKey();
        // The request filter is registered without any plugin check. The help-center branch never
        // reaches this line.
        spm.register( Filter.class, new HelpDeskRequestFilter() );

        spm.runIfPluginLoaded( "theme", () -> new Executable() {

            @Override
            public void execute() {
                try {
                    // A Throwable from the theme service is only logged, so registerExtension
                    // continues with the remaining registrations.
                    HelpDeskThemeService.registerResources( spm );
                } catch( Throwable e ) { // even when the plugin is ready we should catch any exceptions here
                    HDLogger.error( e );
                }
            }
        } );

        // register client css
        FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8", new URL[0] );
        // The combined stylesheet is registered before its parts are added. The add calls below
        // still target this same registered object.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", cssFile ) );
        // The helpdesk remote styles and sprites come first. Every LESS file registered as a theme
        // resource above then has its plain CSS counterpart in this file.
        cssFile.add( getClass(), "/com/inet/helpdesk/theme/css/helpdeskremote.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/theme/css/helpdeskremote_sprites.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/attachmentdisplay/css/attachmentdisplay.css" );
        // AutoText
        cssFile.add( getClass(), "/com/inet/helpdesk/config/autotext/css/autotext.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/config/autotext/css/autotext-sprites.css" );
        // MailTemplates
        cssFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates-sprites.css" );

        // register configuration migrator
        ConfigurationManager.getInstance().addConfigurationMigrator( new TicketIdUidConfigMigrator() );
        // With PluginsIdMigrator from preInit, this class adds three configuration migrators. The
        // two here are added only outside help-center mode.
        ConfigurationManager.getInstance().addConfigurationMigrator( new EmailAccountIdConfigMigrator() );

        // The trigger attaches itself through the manager passed in, instead of being registered
        // directly here.
        StatusAndItilChangeTrigger.registerTriggerAsListener( spm );

        // after the connection is created, initialize the user search controller and the ticket reader
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)()-> userDataConnector.initUserSearchController() );
        // Only the side effect of the call matters. The reader returned by TicketManager.getReader
        // is discarded, so it is merely obtained once the connection exists.
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)()-> TicketManager.getReader() );
        // Created and registered now, but initialized only in the connection callback below, with
        // the connection that reads tblOptionen.
        defaultValueManagerImpl = new DefaultValueManagerImpl();
        spm.register( DefaultValuesManager.class, defaultValueManagerImpl );
        spm.register( MandatoryFieldsManager.class, new MandatoryFieldsManagerImpl() );

        // After the connection is created, the first row of tblOptionen is read, several of its
        // columns are copied into the current configuration, and the default value manager is
        // initialized. An SQLException anywhere here becomes an IllegalStateException.
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)()-> {
            // The factory is looked up from the manager when the callback runs, rather than taken
            // from the connectionFactory field.
            ConnectionFactory conFactory = spm.getSingleInstance( ConnectionFactory.class );
            ResultSet rs;
            try (Connection con = conFactory.getConnection()) {
                try (Statement stm = con.createStatement()) {
                    try (ResultSet rs2 = stm.executeQuery( "SELECT * FROM tblOptionen" )) {
                        rs = rs2;
                        
                        // Only the first row is read. When the table is empty, the warning is
                        // logged and the callback returns before defaultValueManagerImpl.init, so
                        // no configuration key is written.
                        if( !rs.next() ) {
                            HDLogger.warn( "[OptionsFromTblOptionenToConfig] No column in TblOptionen - skipped synchronizing defaut values!" );
                            return;
                        }
                        
                        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
                        // getInt returns 0 for SQL NULL, so a missing ID is stored as "0". For
                        // example, an ItiID of 3 is stored as "3".
                        configuration.put( HDConfigKeys.DEFAULT_TICKET_ITIL_ID, String.valueOf( rs.getInt( "ItiID" ) ) );
                        configuration.put( HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME, String.valueOf( rs.getInt( "reaktZeit" ) ) );
                        
                        String fontname = rs.getString( "FontName" );
                        int fontsize = rs.getInt( "FontSize" );
                        // Both font values are written only when both are usable. A non-empty name
                        // with size 10 stores both. An empty name, or a size of 0 (which SQL NULL
                        // also gives), leaves the existing configuration values unchanged.
                        if( !StringFunctions.isEmpty( fontname ) && fontsize > 0 ) {
                            configuration.put( HDConfigKeys.DEFAULT_TICKET_FONT_NAME, fontname );
                            configuration.put( HDConfigKeys.DEFAULT_TICKET_FONT_SIZE, String.valueOf( fontsize ) );
                        }
                        // Only bit 0 of UsePlaintext decides the result. For example, 1 and 3 give
                        // "true", while 0 and 2 give "false".
                        int usePlaintext = rs.getInt( "UsePlaintext" );
                        // if the USE_PLAINTEXT bit is set, set to plain text, otherwise to html
                        configuration.put( HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP, (usePlaintext & 1) == 1 ? "true" : "false" );
                        
                        // Firma is stored exactly as read. getString returns null for SQL NULL.
                        configuration.put( HDConfigKeys.DEFAULT_COMPANY_ADDRESS, rs.getString( "Firma" ) );
                        
                        // Runs inside the try-with-resources blocks, while the connection is still
                        // open, so the default value manager reads through the same connection
                        // before it is closed.
                        defaultValueManagerImpl.init( con );
                        // rs will close at this point
                    }
                }
            } catch( SQLException ex ) {
                // The SQL failure is rethrown unchecked with its cause attached, and propagates to
                // whatever invokes the connection creation callbacks.
                throw new IllegalStateException( "Could not read ID of default values", ex );
            }
        } );

        // The default location veto listener is registered only when fieldsettings is loaded.
        spm.runIfPluginLoaded( "fieldsettings", () -> new Executable() {

            @Override
            public void execute() {
                spm.register( ServerPluginManagerListener.class, new LoadDefaultLocationVetoListener() );
            }
        } );

        // register the fields for resource groups / users for db storage
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> spm.register( UserField.class, field ) );
        // Group fields, field-to-group-type associations, group type definitions and predefined
        // groups follow the user fields registered just above, all taken from HDUsersAndGroups
        // lists.
        HDUsersAndGroups.getGroupFieldsForRegistration().forEach( field -> spm.register( UserGroupField.class, field ) );
        HDUsersAndGroups.getFieldAndGroupTypeAssociationsForRegistration().forEach( entry -> spm.register( FieldAndGroupTypeAssociation.class, entry ) );
        HDUsersAndGroups.getGroupTypeDefinitionsForRegistration().forEach( def -> spm.register( GroupTypeDef.class, def ) );
        HDUsersAndGroups.getPredefinedUserGroupsForRegistration().forEach( group -> spm.register( PredefinedUserGroup.class, group ) );
        // Supplies image names for the deletable-resource value type and contributes no extra
        // field data.
        spm.register( AdditionalFieldSetting.class, new AdditionalFieldSetting() {

            @Override
            public String getImageName( String fieldName, int typeId, int id, String stringKey ) {
                // For the deletable-resource type, the image depends on the key's suffix. A key
                // such as "res.deleted" gets delete_16.gif, and any other key gets
                // resources_16.gif; stringKey must be non-null for this type. Every other type
                // yields null.
                if( typeId == LocalizedKeyListFactory.TYPE_DELETABLE_RESOURCE ) {
                    return stringKey.endsWith( "deleted" ) ? "delete_16.gif" : "resources_16.gif";
                }
                return null;
            }

            @SuppressWarnings( "synthetic-access" )
            @Override
            public List<AdditionalFieldSetting.FieldData> getFieldData( Localization localization ) {
                // A new, empty, mutable list is returned on every call.
                return new ArrayList<>();
            }
        } );

        // register listener that will be called when connection has been created / ready
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)()-> {
            // Forwards connection creation to the user and group managers that implement
            // ConnectionCreationListener. The recovery-enabled instance is notified as well, but
            // it is skipped when it is the same object as the normal instance, so no manager is
            // notified twice.
            BiConsumer<Object, Object> notifyManagers = ( manager, recEnabledManager ) -> {
                if( manager instanceof ConnectionCreationListener ) {
                    ((ConnectionCreationListener)manager).connectionCreated();
                }
                if( recEnabledManager != manager && recEnabledManager instanceof ConnectionCreationListener ) {
                    ((ConnectionCreationListener)recEnabledManager).connectionCreated();
                }
            };
            // Users are notified before groups.
            notifyManagers.accept( UserManager.getInstance(), UserManager.getRecoveryEnabledInstance() );
            notifyManagers.accept( UserGroupManager.getInstance(), UserGroupManager.getRecoveryEnabledInstance() );

        } );

        // The second servlet Filter registered by this method, after HelpDeskRequestFilter.
        spm.register( Filter.class, new LocaleFilter() );
        // Helpdesk factories are registered for the user manager and the user group manager.
        spm.register( UserManagerFactory.class, new HelpDeskUserManagerFactory() );
        spm.register( UserGroupManagerFactory.class, new HelpDeskUserGroupManagerFactory() );
        // Five user-or-group filters are registered: dispatcher, end user, named user, resource
        // groups and supporter.
        spm.register( UserOrGroupFilter.class, new DispatcherUserFilter() );
        spm.register( UserOrGroupFilter.class, new EndUserFilter() );
        spm.register( UserOrGroupFilter.class, new NamedUserFilter() );
        spm.register( UserOrGroupFilter.class, new ResourceGroupsFilter() );
        spm.register( UserOrGroupFilter.class, new SupporterUserFilter() );

        // Two bot commands and one multi-command for ticket creation are registered when the
        // collaboration plugin is loaded.
        spm.runIfPluginLoaded( "collaboration", () -> new Executable() {
            @Override
            public void execute() {
                spm.register( BotCommand.class, new TicketInfoBotCommand() );
                spm.register( BotCommand.class, new TicketSearchBotCommand() );
                TicketCreationMultiCommand multiCommand = new TicketCreationMultiCommand();
                spm.register( BotCommand.class, multiCommand);
            }
        });

        // The entry point is registered only when the ticketprocess plugin is loaded.
        spm.runIfPluginLoaded( "ticketprocess", () -> new Executable() {

            @Override
            public void execute() {
                spm.register( PluginEntryPoint.class, new OldProcessEntryPoint() );
            }

        } );

        // user extension point

        // user field names
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
        // The numbers in these definitions are priorities, as the prio variables in
        // registerCustomFieldDefinition show. The imported hint takes 0, ahead of the numbered
        // user fields here, which run from 120 to 205.
        dem.register( FieldDefinition.class,
                new ImportedHintUserFieldDefinition( "user.masterdata", 0 ) );

        // AND the ticket fields for user fields displayed on themself
        LocationUserFieldDefinition location = new LocationUserFieldDefinition( 120 ) {
            // this class is generic for all
        };
        // Each owner field pairs a user field definition with a TicketFieldDefinition that wraps
        // it. The ticket-side priorities are: group 320, location 350, department 360, cost centre
        // 370, room 380, language 390, custom fields 400 to 450, computer name 460 and location
        // info 470.
        dem.register( FieldDefinition.class, location );
        TicketFieldDefinition locationTicketDef = new TicketFieldDefinitionTicketOwnerLocationId( location, 350 );
        dem.register( TicketFieldDefinition.class, locationTicketDef );
        // The location info ticket field takes only a priority and no user field definition,
        // unlike the location ID field above.
        TicketFieldDefinition locationInfoTicketDef = new TicketFieldDefinitionTicketOwnerLocationInfo( 470 );
        dem.register( TicketFieldDefinition.class, locationInfoTicketDef );
        SupervisableGroupUserFieldDefinition usergroupID = new SupervisableGroupUserFieldDefinition( 125 ) {
            // this class is generic for all
        };
        dem.register( FieldDefinition.class, usergroupID );
        TicketFieldDefinition groupTicketDef = new TicketFieldDefinitionTicketOwnerGroupId( usergroupID, 320 );
        dem.register( TicketFieldDefinition.class, groupTicketDef );

        // Room, department and cost centre override isBatchEditable to return true. The computer
        // name and client details fields are instead read-only for everyone.
        StringUserFieldDefinition room = new HDStringUserFieldDefinition( "user.masterdata", 140,
                HDUsersAndGroups.FIELD_ROOM ) {

            @Override
            public boolean isBatchEditable() {
                return true;
            }
        };
        dem.register( FieldDefinition.class, room );
        dem.register( TicketFieldDefinition.class,
                new AbstractTicketFieldDefinitionForTicketOwner<String,String>( room, 380 ) {// this class is generic for all

                } );

        StringUserFieldDefinition department = new HDStringUserFieldDefinition( "user.masterdata", 150,
                HDUsersAndGroups.FIELD_DEPARTMENT ) {

            @Override
            public boolean isBatchEditable() {
                return true;
            }
        };
        dem.register( FieldDefinition.class, department );
        dem.register( TicketFieldDefinition.class,
                new AbstractTicketFieldDefinitionForTicketOwner<String,String>( department, 360 ) {// this class is generic for all

                } );

        LanguageUserFieldDefinition language = new LanguageUserFieldDefinition( 170 );
        dem.register( FieldDefinition.class, language );
        dem.register( TicketFieldDefinition.class,
                new TicketFieldDefinitionTicketOwnerLanguage( language, 390 ) {// this class is generic for all

                } );

        StringUserFieldDefinition computername = new HDStringUserFieldDefinition( "user.masterdata", 180,
                HDUsersAndGroups.FIELD_COMPUTER_NAME ) {

            {
                // Editability is set in an instance initializer, so it applies as soon as the
                // anonymous subclass is constructed.
                setEditability( UF_Editability.READ_ONLY_FOR_ALL );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FieldValue<String,String> getFieldValue( UserAccount userAccount ) {
                // Copying the definition's enabled state onto every returned value keeps a
                // disabled computer name field from showing as enabled.
                FieldValue<String,String> fieldValue = super.getFieldValue( userAccount );
                fieldValue.setEnabled( isEnabled() ); // enabled is transient and default is true
                return fieldValue;
            }
        };
        dem.register( FieldDefinition.class, computername );
        dem.register( TicketFieldDefinition.class,
                new AbstractTicketFieldDefinitionForTicketOwner<String,String>( computername, 460 ) {// this class is generic for all

                } );

        StringUserFieldDefinition costCenter = new HDStringUserFieldDefinition( "user.masterdata", 190,
                HDUsersAndGroups.FIELD_COST_CENTRE )
        {

            @Override
            public boolean isBatchEditable() {
                return true;
            }
        };
        dem.register( FieldDefinition.class, costCenter );
        dem.register( TicketFieldDefinition.class,
                new AbstractTicketFieldDefinitionForTicketOwner<String,String>( costCenter, 370 ) {// this class is generic for all

                } );

        // The lump sum panel holds a hint at priority 1, followed by the three lump sum fields at
        // 310, 320 and 330.
        dem.register( FieldDefinition.class,
                new HintUserFieldDefinition( LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY, 1 ) {

                    @Override
                    public String getHint() {
                        return HDFieldDisplayNameProvider.MSG.getMsg( "field.lumpsum.hint" );
                    }
                } );

        dem.register( FieldDefinition.class, new LumpSumUserFieldDefinition( LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY, HDUsersAndGroups.FIELD_LUMP_SUM_1, 310 ) );
        dem.register( FieldDefinition.class, new LumpSumUserFieldDefinition( LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY, HDUsersAndGroups.FIELD_LUMP_SUM_2, 320 ) );
        dem.register( FieldDefinition.class, new LumpSumUserFieldDefinition( LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY, HDUsersAndGroups.FIELD_LUMP_SUM_3, 330 ) );

        // Client details follow the computer name pattern, read-only with the enabled state copied
        // onto each value, at priority 181. No ticket owner field is registered for them.
        dem.register( FieldDefinition.class, new HDStringUserFieldDefinition( "user.masterdata", 181, HDUsersAndGroups.FIELD_CLIENT_DETAILS ) {
            {
                setEditability( UF_Editability.READ_ONLY_FOR_ALL );
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public FieldValue<String,String> getFieldValue( UserAccount userAccount ) {
                FieldValue<String,String> fieldValue = super.getFieldValue( userAccount );
                fieldValue.setEnabled( isEnabled() ); // enabled is transient and default is true
                return fieldValue;
            }
        } );

        // Adds the five custom option fields and the multiline sixth field, each with its ticket
        // owner field. User priorities continue from 200 and ticket priorities from 400.
        registerCustomFieldDefinition( dem );

        // One structure provider object backs both the config structure and the property
        // extension. The factory lambda creates a new UserFieldSettingManagerHD each time it is
        // called.
        spm.runIfPluginLoaded( "fieldsettings", () -> new Executable() {

            @Override
            public void execute() {
                HDUserFieldsConfigStructureProvider structureProvider = new HDUserFieldsConfigStructureProvider();
                spm.register( ConfigStructureProvider.class, structureProvider );
                spm.register( UserFieldSettingsPropertyExtension.class, new HDUserFieldSettingPropertyExtension( structureProvider ) );
                spm.register( UserFieldSettingsManagerFactory.class, () -> new UserFieldSettingManagerHD() );
            }
        } );

        spm.register( StatisticalUserDetails.class, new NamedUserDetails() );
        spm.register( StatisticalUserDetails.class, new MaxUserDetails() );

        // Panels are registered per account type: lump sum for Standard and Guest, and resources
        // as separate Standard, Guest and Master panel classes.
        spm.register( FieldPanelDefinition.class, new LumpSumUserFieldPanelDefinition( UserAccountType.Standard ) );
        spm.register( FieldPanelDefinition.class, new LumpSumUserFieldPanelDefinition( UserAccountType.Guest ) );

        spm.register( FieldPanelDefinition.class, new ResourcesStandardUserFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new ResourcesGuestFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new ResourcesMasterFieldPanelDefinition() );
        // Three membership field definitions differ only in their panel key, one for each
        // resources panel. All of them pass the same type name, built from "fieldtype_members"
        // plus the resource type's name, and the same "resourcesonly" argument.
        dem.register( FieldDefinition.class, new MembershipsUserFieldDefinition( ResourcesStandardUserFieldPanelDefinition.FIELD_GROUP_KEY,
                "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(), HDUsersAndGroups.RESOURCE, "resourcesonly", 100 ) );
        dem.register( FieldDefinition.class, new MembershipsUserFieldDefinition( ResourcesGuestFieldPanelDefinition.FIELD_GROUP_KEY,
                "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(), HDUsersAndGroups.RESOURCE, "resourcesonly", 100 ) );
        dem.register( FieldDefinition.class, new MembershipsUserFieldDefinition( ResourcesMasterFieldPanelDefinition.FIELD_GROUP_KEY,
                "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(), HDUsersAndGroups.RESOURCE, "resourcesonly", 100 ) );
        dem.register( FieldDefinition.class, new AllowedActionsUserFieldDefinition() );
        // The allowed actions field is defined once for users and once for groups. Its panel is
        // attached to the Standard and Guest account types here, and to the group types below.
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( UserAccountType.Standard ) );
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( UserAccountType.Guest ) );

        dem.register( FieldDefinition.class, new AllowedActionsGroupFieldDefinition() );

        // The three built-in group types get the allowed actions panel with the value 505.
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( UsersAndGroups.GROUPTYPE_ALLUSERS, 505 ) );
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( UsersAndGroups.GROUPTYPE_STANDARD, 505 ) );
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( UsersAndGroups.GROUPTYPE_AUTH, 505 ) );

        // The three helpdesk group types (supporters, end users and resources) get the same panel
        // with the value 205.
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( HDUsersAndGroups.GROUPTYPE_SUPPORTERS, 205 ) );
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( HDUsersAndGroups.GROUPTYPE_ENDUSER, 205 ) );
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( HDUsersAndGroups.RESOURCE, 205 ) );

        // Supporters, end users and resources each get a permissions panel and a matching
        // PermissionGroupFieldDefinition under their own panel key. Only supporters and resources
        // also get a PermissionPatcher.
        spm.register( FieldPanelDefinition.class,
                new PermissionsGroupFieldPanelDefinition( HDUsersAndGroups.GROUPTYPE_SUPPORTERS, PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_SUPPORTERS ) );
        dem.register( FieldDefinition.class, new PermissionGroupFieldDefinition( PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_SUPPORTERS, "fieldtype_permission", 100 ) );
        spm.register( PermissionPatcher.class, new SupportersPermissionPatcher() );
        spm.register( FieldPanelDefinition.class,
                new PermissionsGroupFieldPanelDefinition( HDUsersAndGroups.GROUPTYPE_ENDUSER, PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_ENDUSERS ) );
        dem.register( FieldDefinition.class, new PermissionGroupFieldDefinition( PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_ENDUSERS, "fieldtype_permission", 100 ) );
        spm.register( FieldPanelDefinition.class,
                new PermissionsGroupFieldPanelDefinition( HDUsersAndGroups.RESOURCE, PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_RESOURCES ) );
        // Resource group panels for members, general settings, notification settings and working
        // hours. The field definitions below use resource.members, resource.general,
        // resource.notificationsettings and the working hours group key.
        spm.register( FieldPanelDefinition.class, new MembersResourcesGroupFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new GeneralResourcesGroupFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new NotificationSettingsResourcesGroupFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new WorkingHoursResourcesGroupFieldPanelDefinition() );
        spm.register( PermissionPatcher.class, new ResourcesPermissionPatcher() );

        dem.register( FieldDefinition.class,
                new PermissionGroupFieldDefinition( PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_RESOURCES, "fieldtype_permission", 100 ) );
        dem.register( FieldDefinition.class, new MembersGroupFieldDefinition( "resource.members", HDUsersAndGroups.RESOURCE, "fieldtype_members", 100 ) );
        // resource.general fields by priority: name 10, email 15, parent 20, settings 30 and 40,
        // timer 50, hourly rate 60 and escalation 70. OtherResourcesGroupFieldDefinition takes no
        // panel key or priority argument.
        dem.register( FieldDefinition.class, new GroupNameFieldDefinition( "resource.general", 10 ) );
        // One hour-range field is registered per weekday, seven in total from Monday to Sunday,
        // all in the working hours group.
        Arrays.stream( DayOfWeek.values() ).forEach( dayOfWeek -> {
            dem.register( FieldDefinition.class,
                    new ResHourRangeGroupFieldDefinition( WorkingHoursResourcesGroupFieldPanelDefinition.FIELD_GROUP_KEY, dayOfWeek ) );
        } );

        // The email, parent and hourly rate fields keep their base behaviour but take their labels
        // from HDFieldDisplayNameProvider.MSG.
        dem.register( FieldDefinition.class, new EmailGroupFieldDefinition( "resource.general", HDUsersAndGroups.RES_FIELD_EMAIL.getKey(), 15 ) {

            /**
             * {@inheritDoc}
             */
            @Override
            public String getLabel() {
                return HDFieldDisplayNameProvider.MSG.getMsg( "field.resourceemail" );
            }
        } );
        // The parent field is given the resource group type's maximum tree level.
        dem.register( FieldDefinition.class, new ParentIdGroupFieldDefinition( "resource.general", "resource.parent", 20, HDUsersAndGroups.RESOURCE,
                HDUsersAndGroups.GROUPTYPEDEF_RESOURCE.getMaxTreeLevel() ) {

            /**
             * {@inheritDoc}
             */
            @Override
            public String getLabel() {
                return HDFieldDisplayNameProvider.MSG.getMsg( "field.resourceparent" );
            }
        } );
        dem.register( FieldDefinition.class, new OtherResourcesGroupFieldDefinition() );
        // The last argument distinguishes the settings fields: 1 and 2 in resource.general, and 4
        // in resource.notificationsettings. The two notification fields use 4 and 8.
        dem.register( FieldDefinition.class, new ResSettingsGroupFieldDefinition( "resource.general", 30, 1 ) );
        dem.register( FieldDefinition.class, new ResSettingsGroupFieldDefinition( "resource.general", 40, 2 ) );
        dem.register( FieldDefinition.class, new TimerFromResSettingsGroupFieldDefinition( "resource.general", 50 ) );
        dem.register( FieldDefinition.class, new CurrencyGroupFieldDefinition( "resource.general", HDUsersAndGroups.RES_FIELD_HOURLY_RATE.getKey(), 60 ) {

            /**
             * {@inheritDoc}
             */
            @Override
            public String getLabel() {
                return HDFieldDisplayNameProvider.MSG.getMsg( "field.resourcehourlyrate" );
            }
        } );
        dem.register( FieldDefinition.class, new EscalationGroupFieldDefinition( "resource.general", HDUsersAndGroups.RES_FIELD_ESC_RES_ID, 70 ) );
        dem.register( FieldDefinition.class, new ResSettingsGroupFieldDefinition( "resource.notificationsettings", 20, 4 ) );
        dem.register( FieldDefinition.class, new ResNotificationSettingsGroupFieldDefinition( "resource.notificationsettings", 30, 4 ) );
        dem.register( FieldDefinition.class, new ResNotificationSettingsGroupFieldDefinition( "resource.notificationsettings", 40, 8 ) );

        // Notification groups are registered for resources and for email errors.
        spm.register( NotificationGroup.class, new ResourceNotificationGroup() );
        spm.register( NotificationGroup.class, new EmailErrorNotificationGroup() );

        spm.register( UserOrGroupAdditionalDetailProvider.class, new HDUserOrGroupAdditionalDetailProvider() );
        spm.register( CustomUserAction.class, new SetAsDefaultGUIPreferencesCustomUserAction() );
        spm.register( LoginListener.class, new ComputerNameSetter() );

        // The category value provider is keyed by the name of the TICKETDATA_CATEGORYID constant,
        // the same kind of key that registerCustomFieldDefinition turns back into a Field with
        // Field.valueOf.
        spm.register( ServerValuesConnector.ValueProvider.class, new CategoryByIDValueProvider( Field.TICKETDATA_CATEGORYID.name() ) );

        // Ticket attributes and fields are registered with the plugin manager, ticket field
        // definitions with the dynamic extension manager, and ReaStep attributes and fields after
        // them.
        Tickets.getAttributesForRegistration().forEach( att -> {
            spm.register( TicketAttribute.class, att );
        } );
        Tickets.getFieldsForRegistration().forEach( field -> spm.register( TicketField.class, field ) );
        Tickets.getFieldDefinitionsForRegistration().forEach( fieldDefinition -> DynamicExtensionManager.getInstance().register( TicketFieldDefinition.class, fieldDefinition ) );
        ReaStepVO.getAttributesForRegistration().forEach( att -> spm.register( ReaStepAttribute.class, att ) );
        ReaStepVO.getFieldsForRegistration().forEach( field -> spm.register( ReaStepField.class, field ) );

        ExtensionArguments.getExtArgsForRegistration().forEach( extArg -> spm.register( ExtensionArguments.ExtArg.class, extArg ) );
        // Added separately from the getExtArgsForRegistration list. init checks the value type of
        // every registered ExtArg, including this one, for hashCode and equals.
        spm.register( ExtensionArguments.ExtArg.class, UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS );

        // Ticket tags come from a list, and two pluggable access search tags cover additional
        // access groups and additional access users.
        SearchTagTicketTags.getTagsForRegistration().forEach( tag -> spm.register( SearchTagTicketTags.TicketTag.class, tag ) );
        spm.register( PluggableTicketSearchTag.class, new AccessSearchTag( "additionalAccessGroups", Type.group ) );
        spm.register( PluggableTicketSearchTag.class, new AccessSearchTag( "additionalAccessUsers", Type.user ) );

        // Ten ticket action extension factories are registered in sequence, followed by the auto
        // text manager.
        spm.register( TicketActionExtensionFactory.class, new EscalateOrAuthorizeTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new BundleTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new UnbundleTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new ReactivateTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new AppointmentTimeActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new UpdateReaStepTextExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new DeadlineMahnenTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new CloseTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new ReopenTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new DuplicatedContentExtensionFactory() );
        // This is the AutoTextManager that the user deletion listener looks up to clean up a
        // deleted user's auto texts.
        spm.register( AutoTextManager.class, new AutoTextManager());

        // The deadline factory is one object in two roles: ticket creation extension and ticket
        // data update extension.
        DeadlineUpdateExtensionFactory deadlineUpdateExtensionFactory = new DeadlineUpdateExtensionFactory();
        spm.register( CreateTicketExtensionFactory.class, deadlineUpdateExtensionFactory );
        spm.register( UpdateTicketDataExtension.class, deadlineUpdateExtensionFactory );
        // Two separate CreateTicketFromMailExtension objects are registered, one per role, so they
        // share no instance state.
        spm.register( CreateTicketExtensionFactory.class, new CreateTicketFromMailExtension() );
        spm.register( TicketActionExtensionFactory.class, new CreateTicketFromMailExtension() );

        // The veto is decided at each check by TicketManager's current veto power, so nothing from
        // the ticket manager is captured at registration time.
        spm.register( VetoPower.class, new VetoPower() {

            /**
             * {@inheritDoc}
             */
            @Override
            public VetoType getType() {
                return TicketManagerVetoPower.TYPE;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public VetoSemaphore checkForVeto() {
                return TicketManager.getVetoPower().checkForVeto();
            }
        } );
        // Registered just before ticketDataConnector.setupOnRegister receives the server data,
        // server values, user data and connection factory objects created at the start of this
        // method.
        spm.register( TicketManagerFactory.class, new TicketManagerFactoryImpl() );

        // set up the ticket data connector with the already created connectors
        ticketDataConnector.setupOnRegister( serverDataConnector, serverValuesConnector, userDataConnector, connectionFactory );

        spm.register( UserGroupEventListener.class, new ResourceDataReloaderForOOC() );
        // Only forwards to the static REMOVE_USERREFERENCES_ON_DELETE adapter.
        spm.register( UserEventListener.class, new UserEventAdapter() {
            @Override
            public void userAccountBeforeDeleted( UserAccount userAccount ) {
                REMOVE_USERREFERENCES_ON_DELETE.userAccountBeforeDeleted( userAccount );
            }
        } );

        // One ItilLinkManagerImpl is registered both as the link manager and as a connection
        // listener. It gets the ITIL master subview listener below and another listener in init.
        ItilLinkManagerImpl itilLinkManager = new ItilLinkManagerImpl();
        spm.register( ItilLinkManager.class, itilLinkManager );
        spm.register( ConnectionCreationListener.class, itilLinkManager );

        // The client settings field is registered as a group field and associated with the
        // all-users and standard group types.
        spm.register( UserGroupField.class, UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS );
        spm.register( FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS, new HashSet<>( Arrays.asList( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS.getKey() ) ) ) );
        spm.register( FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD, new HashSet<>( Arrays.asList( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS.getKey() ) ) ) );
        spm.register( UserFieldsWithClientSettings.class, new UserFieldsWithClientSettingsForTicketList() );

        // The ticket view manager is registered together with its two user fields and one group
        // field. The global view field is associated with all users.
        spm.register( TicketViewManager.class, new TicketViewManagerImpl() );
        spm.register( UserField.class, TicketViewManager.TICKET_VIEW_USERFIELD );
        spm.register( UserField.class, TicketViewManager.TICKET_VIEW_VISIBILITY );
        spm.register( UserGroupField.class, TicketViewManager.GLOBAL_TICKET_VIEW );
        spm.register( FieldAndGroupTypeAssociation.class, new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS, TicketViewManager.GLOBAL_TICKET_VIEW.getKey() ) );
        spm.register( TicketEventListener.class, TicketViewTicketEventListener.getInstance() );

        // Ticket event listeners are added at several points in this method: the ticket data
        // connector's listener, conti, the ticket view listener, the event log, the ITIL change
        // listener, the timeline handler and TicketEventToTicketChangeListener.
        spm.register( TicketEventListener.class, new EventLogTicketEventListener() );
        spm.register( TicketEventListener.class, new ItilChangedTicketEventListener() );
        spm.register( TicketEventListener.class, timelineDataHandler );

        // Event log descriptions for tickets, templates and mail errors are registered only with
        // the statistics plugin.
        spm.runIfPluginLoaded( "statistics", () -> new Executable() {

            @Override
            public void execute() {
                spm.register( EventLogDescription.class, new TicketEventLogDescription() );
                spm.register( EventLogDescription.class, new TemplateEventLogDescription() );
                spm.register( EventLogDescription.class, new MailErrorEventLogDescription() );
            }

        } );

        spm.register( UserGroupEventListener.class, new TicketViewGroupEventListener() );
        spm.register( UserEventListener.class, new TicketViewUserEventListener() );

        // Six standard ticket view definitions.
        spm.register( TicketViewFactory.class, new OwnTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new SupervisorTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new InquiryTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new OpenTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new LastEditorTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new SharedWithMeTicketViewDefinition() );

        // Subview groupings: shared instances for resource, own resource, supervisor, priority,
        // ITIL and ITIL master, plus per-field groupings for category, classification, the owner's
        // location and custom ticket fields 1 to 7.
        spm.register( SubViewGroupingDefinition.class, ResourceSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, MyResourceSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, SupervisorSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, PrioritySubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CATEGORY_ID ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CLASSIFICATION_ID ) );
        spm.register( SubViewGroupingDefinition.class, new UserFieldSubViewGrouping( HDUsersAndGroups.FIELD_LOCATION_ID ) );
        spm.register( SubViewGroupingDefinition.class, ItilSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, ItilMasterSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_1 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_2 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_3 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_4 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_5 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_6 ) );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CUSTOM_7 ) );
        // One listener follows both ITIL data changes and ITIL link events.
        ItilMasterSubViewGroupingEventListener itilMasterSubViewGroupingEventListener = new ItilMasterSubViewGroupingEventListener();
        ItilManager.getInstance().addDataChangeListener( itilMasterSubViewGroupingEventListener );
        itilLinkManager.registerListener( itilMasterSubViewGroupingEventListener );

        // The last three categories take a supplier, so their labels are read from the ticket
        // fields each time they are requested.
        spm.register( TicketViewCategory.class, new TicketViewCategory( "globalsearch" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "globalviews" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "myviews" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "supervisor" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "resourceid", () -> Tickets.FIELD_RESOURCE_GUID.getLabel() ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "itil", () -> Tickets.FIELD_ITIL_ID.getLabel() ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "priority", () -> Tickets.FIELD_PRIORITY_ID.getLabel() ) );
        // Initialization of the open order controller and the timeline handler is deferred until a
        // database connection exists.
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)() -> ServerUtilities.getOpenOrderController().init() );
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)() -> timelineDataHandler.init() );

        // A new ReportingServerPluginRegistration is used here, and init creates another one for
        // its init step, so no instance state passes between the two calls.
        new ReportingServerPluginRegistration().registerExtension( spm );

        spm.register( TicketEventListener.class, new TicketEventToTicketChangeListener() );

        spm.runIfPluginLoaded( "webapi.core", () -> new Executable() {

            @Override
            public void execute() {
                HelpDeskTicketWebAPIExtension.registerExtension( spm, new HelpDeskTicketSearchHandler() );
            }
        } );

        spm.register( ActionCreationNotificator.class, new ActionCreationNotificatorImpl() );

        // Default mail templates are registered through a helper that receives the plugin manager.
        DefaultMailTemplates.registerDefaultMailTemplates( spm );
        
        // Attachment display is exposed as a ServiceMethod. Its script file object is registered
        // twice: as helpdesk.attachmentdisplay.js with value 201, and as part of
        // configAppExtras.js.
        spm.runIfPluginLoaded( "remotegui", () -> new Executable() {
            @Override
            public void execute() {
                // AttachProvider
                spm.register( ServiceMethod.class, new AttachmentDisplay() );
                FileCombiner.CombinedFile combinedFile;
                combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
                combinedFile.add( getClass(), "/com/inet/helpdesk/attachmentdisplay/attachmentdisplay.js" );
                combinedFile.addMessages( AttachmentDisplay.MSG );
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 201, "helpdesk.attachmentdisplay.js", combinedFile ) );
                // Register resource for configuration if it's loaded
                spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );
            }
        } );
        
        spm.runIfPluginLoaded( "mail", () -> new Executable() {
            @Override
            public void execute() {
                // One object is registered both as an attachment display provider and as an
                // HttpSessionListener. This happens only through the mail plugin check, although
                // mail is also listed as a required dependency.
                MailAttachmentDisplayProvider mailTextAttachmentDisplayProvider = new MailAttachmentDisplayProvider();
                spm.register( AttachmentDisplayProvider.class, mailTextAttachmentDisplayProvider);
                spm.register( HttpSessionListener.class, mailTextAttachmentDisplayProvider);
            }
        } );
        
        // The remaining attachment display providers are registered without any plugin check.
        spm.register( AttachmentDisplayProvider.class, new ImageAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new VideoAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new PlainTextAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new HtmlTextAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new ClearReportsAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new VCardPackageAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new CalendarAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new PDFAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new ZipAttachmentDisplayProvider() );
    }

    /**
     * Registers the field definitions for the custom user fields and the matching ticket owner fields
     * @param dem - instance of dynamic extension manager
     */
    private static void registerCustomFieldDefinition( DynamicExtensionManager dem ) {
        //we do coupling here to check, if someone defined value fields in his own plugin
        List<ServerValuesConnector.ValueProvider> providers = QueryValueProvider.getQueryValueProviders();
        // Five custom user fields are paired by index with settings IDs 2 to 6. Both arrays have
        // five entries, and settingsCounter walks them together.
        UserField[] fields = new UserField[]{HDUsersAndGroups.FIELD_CUSTOM_1, HDUsersAndGroups.FIELD_CUSTOM_2, HDUsersAndGroups.FIELD_CUSTOM_3, HDUsersAndGroups.FIELD_CUSTOM_4, HDUsersAndGroups.FIELD_CUSTOM_5};
        int[] customFieldsSettingsIds = new int[]{2,3,4,5,6};
        int settingsCounter = 0;
        // User priorities start at 200 and are post-incremented, giving 200 to 204. Ticket owner
        // priorities start at 390 and are pre-incremented by 10, giving 400 to 440.
        int prio = 200;
        int prioTicketownerFields = 390;
        for( @SuppressWarnings("unchecked")
                UserField<String> userField : fields ) {
            int settingId = customFieldsSettingsIds[settingsCounter++];
            ServerValuesConnector.ValueProvider valueProvider = null;
            // search for a value provider for the user field as we do not allow to set up a value provider twice
            for( ServerValuesConnector.ValueProvider provider : providers ) {
                // Each provider's field key names a Field constant, which HDFieldLocator maps to a
                // user field. The first provider whose mapped field is this exact object, compared
                // by reference, wins.
                Field field = Field.valueOf( provider.getFieldKey() );
                if( userField == HDFieldLocator.getFieldForOldDbField( field ) ) {
                    valueProvider = provider;
                    break;
                }
            }
            UserFieldDefinition<String> def;
            // Without a matching provider, the field is a plain option string field with this
            // round's settings ID. With a match, it is backed by that provider, and the settings
            // ID taken for this round goes unused.
            if( valueProvider == null ) {
                def = new HDOptionStringUserFieldDefinition( "user.masterdata", userField, prio++, settingId ) {

                    @Override
                    public boolean isBatchEditable() {
                        return true;
                    }
                };
            } else {
                @SuppressWarnings("unchecked")
                ServerValuesConnector.ValueProvider<String,String> valueProviderCur = valueProvider;
                def = new ValueProviderUserFieldDefinition<String>( "user.masterdata", userField, prio++, valueProviderCur ) {
                    // the class is generic for all users
                };
            }
            dem.register( FieldDefinition.class, def );
            // prioTicketownerFields += 10 updates the value before it is used, so the first custom
            // ticket field gets 400, not 390.
            dem.register( TicketFieldDefinition.class,
                    new AbstractTicketFieldDefinitionForTicketOwner<String,String>( def, prioTicketownerFields += 10 ) {// this class is generic for all

                    } );
        }
        // create a multiline field for option string 7
        HDOptionStringUserFieldDefinition custom6 = new HDOptionStringUserFieldDefinition( "user.masterdata", HDUsersAndGroups.FIELD_CUSTOM_6,
                "fieldtype_multiline", prio, 7 ) {

            @Override
            public boolean isBatchEditable() {
                return true;
            }
        };
        // The sixth field uses priority 205, left over after the loop's five post-increments,
        // settings ID 7 and the multiline type. Its ticket field gets 450 after the five earlier
        // +10 steps.
        dem.register( FieldDefinition.class, custom6 );
        dem.register( TicketFieldDefinition.class,
                new AbstractTicketFieldDefinitionForTicketOwner<String,String>( custom6, prioTicketownerFields += 10 ) {// this class is generic for all

                } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm ) {
        // Same early return as in registerExtension. In help-center mode, the fields used below
        // were never set.
        if( ConfigurationManager.isHelpCenterMode() ) {
            return;
        }
        // Permission.valueOf throws IllegalArgumentException for an unknown permission. The catch
        // turns that into a no-op, so cowork becomes a free permission only when it exists.
        try {
            HdPermissions.addFreePermission( Permission.valueOf( "cowork" ) );
        } catch( IllegalArgumentException ex ) {
            // ignore exception, that means no cowork is available
        }

        // Runs before serverInitializer.start, so any ExtArg value type without its own hashCode
        // and equals stops init before the server starts.
        throwIfValuesOfRegisteredExtArgsDoNotImplementHashCodeAndEquals( spm );

        // The first LoginsUserFieldDefinition found is removed, matched by instanceof so
        // subclasses count too. It is replaced by a helpdesk logins definition with key logins and
        // priority 100.
        List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
        fieldDefinitions.stream().filter( f -> f instanceof LoginsUserFieldDefinition ).findFirst().ifPresent( f ->
                DynamicExtensionManager.getInstance().unregister( FieldDefinition.class, f ));

        HDLoginsUserFieldDefinition loginFieldDef = new HDLoginsUserFieldDefinition( "logins", "logins", 100 );
        DynamicExtensionManager.getInstance().register( FieldDefinition.class, loginFieldDef);

        // Starts the initializer and then initializes the server data, server values and ticket
        // data connectors created in registerExtension. The ticket data connector receives the
        // user manager, conti's ticket access controller and the plugin manager.
        serverInitializer.start();
        serverDataConnector.init();
        serverValuesConnector.init();
        ticketDataConnector.init( UserManager.getInstance(), ServerUtilities.conti.getTicketAccessController(), spm );

        // A fresh registration object, separate from the one used in registerExtension.
        new ReportingServerPluginRegistration().init( spm );
        // The link manager is fetched as the single ItilLinkManager instance, the role that
        // registerExtension filled with ItilLinkManagerImpl. It already holds the ITIL master
        // subview listener.
        spm.getSingleInstance( ItilLinkManager.class ).registerListener( new GeneratedAttributeItilCountEventListener() );
        // Service methods are added directly to the configuration servlet looked up here: one icon
        // method, five auto text methods and thirteen mail template methods.
        spm.runIfPluginLoaded( "configuration", () -> new Executable() {
            @Override
            public void execute() {
                ConfigAngularApplicationServlet configAngularApplicationServlet = spm.getSingleInstance( ConfigAngularApplicationServlet.class );
                configAngularApplicationServlet.addServiceMethod( new ScaledTicketValueIcon() );
                // AutoText
                configAngularApplicationServlet.addServiceMethod( new LoadAvailableAutoTexts() );
                configAngularApplicationServlet.addServiceMethod( new AutoTextIcon() );
                configAngularApplicationServlet.addServiceMethod( new CreateOrEditAutoText() );
                configAngularApplicationServlet.addServiceMethod( new SaveAutoText() );
                configAngularApplicationServlet.addServiceMethod( new DeleteAutoText() );
                // MailTemplates
                configAngularApplicationServlet.addServiceMethod( new LoadMailTemplates() );
                configAngularApplicationServlet.addServiceMethod( new LoadMailTemplatesSettings() );
                configAngularApplicationServlet.addServiceMethod( new LoadMailTemplatesEditor() );
                configAngularApplicationServlet.addServiceMethod( new SaveMailTemplatesEditor() );
                configAngularApplicationServlet.addServiceMethod( new CreateSetHandler() );
                configAngularApplicationServlet.addServiceMethod( new DeleteLangHandler() );
                configAngularApplicationServlet.addServiceMethod( new DeleteSetHandler() );
                configAngularApplicationServlet.addServiceMethod( new DeleteMailTemplateHandler() );
                configAngularApplicationServlet.addServiceMethod( new LoadDefaultMailTemplatesHandler() );
                configAngularApplicationServlet.addServiceMethod( new LoadMailConfigSettings() );
                configAngularApplicationServlet.addServiceMethod( new SaveMailConfigSettings() );
                configAngularApplicationServlet.addServiceMethod( new MoveMailTemplateHandler() );
                configAngularApplicationServlet.addServiceMethod( new LoadTemplateDataHandler() );
            }
        } );
    }

    /**
     * Enum value types are skipped; every other registered ExtArg value type must declare public
     * hashCode and equals itself. getMethod finds the public method wherever it is declared, and
     * comparing its declaring class with the value type rejects inherited ones, for example
     * Object's versions or a superclass override. A missing declaration throws
     * IllegalStateException naming the key.
     */
    @SuppressWarnings( "unchecked" )
    private void throwIfValuesOfRegisteredExtArgsDoNotImplementHashCodeAndEquals( ServerPluginManager spm ) {
        for( ExtensionArguments.ExtArg<?> extArg : spm.get( ExtensionArguments.ExtArg.class ) ) {
            try {
                // enums have got these methods, but we shouldn't throw for them, so, go to the next extarg
                if( extArg.getValueType().isEnum() ) {
                    continue;
                }
                Method methodHashCode = extArg.getValueType().getMethod( "hashCode" );
                if( methodHashCode.getDeclaringClass() != extArg.getValueType() ) {
                    throw new IllegalStateException( "ValueType of ExtArg with key \"" + extArg.getKey() + "\" must implement hashCode." );
                }
                Method methodEquals = extArg.getValueType().getMethod( "equals", Object.class );
                if( methodEquals.getDeclaringClass() != extArg.getValueType() ) {
                    throw new IllegalStateException( "ValueType of ExtArg with key \"" + extArg.getKey() + "\" must implement equals." );
                }
            } catch( NoSuchMethodException | SecurityException ex ) {
                // Reflection failures are logged with the key and rethrown wrapped in a
                // RuntimeException, which also stops init. An interface value type ends up here,
                // because getMethod on an interface does not find Object's methods.
                HDLogger.error( "Error while checking whether ValueType of ExtArg with key \"" + extArg.getKey() + "\" implements hashCode and equals." );
                throw new RuntimeException( ex );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Null when registerExtension returned early in help-center mode or never ran. Otherwise
        // the initializer is asked to interrupt its execution.
        if( serverInitializer != null ) {
            serverInitializer.interruptExecution();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart() {
    }

    /**{@inheritDoc}*/
    @Override
    public RecoveryConfiguration getRecoveryLauncher() {
        // A new recovery configuration object is returned on every call.
        return new HdStandaloneConfiguration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationDescription getApplicationDescription() {
        // A new description is returned on every call. registerExtension registers one such
        // instance when this plugin is the core plugin.
        return new HelpdeskApplicationDescription();
    }

}
