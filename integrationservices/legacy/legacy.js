// sample|legacy handles its APXML in javaclient.xml; this script only marks its start.
function apia_startup()
{
    ServiceAPI.getLogger().info("sample|legacy started");
}
