-- Stands in for the app's XMPP server: config for Debian's prosody 0.12 on 127.0.0.1 only.
-- start.sh copies it into its run folder and puts that folder in place of @RUN@, and this folder (stubs/xmpp, which
-- holds mod_xmpp_example.lua) in place of @HERE@.
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
data_path = "@RUN@/data"
pidfile = "@RUN@/prosody.pid"
log = { info = "@RUN@/prosody.log" }
plugin_paths = { "@HERE@" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "offline"; "posix" }
modules_disabled = { "s2s"; "tls" }

VirtualHost "vsun"
VirtualHost "chatservice"
VirtualHost "xmpp.example"
	-- what is sent to <phone>@xmpp.example reaches <phone>@vsun
	modules_enabled = { "xmpp_example" }

Component "conference.vsun" "muc"
	-- a room made by a plain join is open to the other members at once (prosody locks it otherwise)
	muc_room_locking = false
