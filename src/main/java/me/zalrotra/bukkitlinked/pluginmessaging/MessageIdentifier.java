/*
 * Holds the string identifiers that MessageSender passes to Metamorphosis alongside each JSON
 * payload, so a receiver can tell which model type to decode.
 */
package me.zalrotra.bukkitlinked.pluginmessaging;

public class MessageIdentifier {
	
	public static final String UPDATE_PLAYERINFO = "me.zalrotra.bukkitlinked.update_playerinfo";
	public static final String UPDATE_PLAYERINFO_LIST = "me.zalrotra.bukkitlinked.update_playerinfo_list";
	public static final String PENDING_TELEPORTATION = "me.zalrotra.bukkitlinked.pending_teleportation";
	/**
	 * Used for integer block coordinates; the next constant is used for double coordinates with
	 * yaw and pitch, even though both carry the same model type.
	 */
	public static final String PENDING_TELEPORTATION_TO_LOCATION = "me.zalrotra.bukkitlinked.pending_teleportation_to_location";
	public static final String PENDING_TELEPORTATION_TO_LOCATION_DETAILED = "me.zalrotra.bukkitlinked.pending_teleportation_to_location_detailed";
	public static final String SEND_MESSAGE = "me.zalrotra.bukkitlinked.send_message";
	public static final String SEND_COMPONENT_MESSAGE = "me.zalrotra.bukkitlinked.send_component_message";
	public static final String REQUEST_SERVER_CONNECT = "me.zalrotra.bukkitlinked.request_server_connect";

}
