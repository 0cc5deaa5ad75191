-- Stands in for the app's XMPP server: a prosody module loaded on the host xmpp.example, where WorkChatActivity sends
-- colleague and friend chats. A message to <phone>@xmpp.example goes on to that doctor's own session, <phone>@vsun
-- (MyApplication.serviceName), with its sender unchanged, so that the reply goes back the same way.
local jid = require "util.jid";

local function forward(event)
	local stanza = event.stanza;
	local node, _, resource = jid.split(stanza.attr.to);
	stanza.attr.to = jid.join(node, "vsun", resource);
	module:send(stanza, event.origin);
	return true;
end

module:hook("message/bare", forward, 10);
module:hook("message/full", forward, 10);
