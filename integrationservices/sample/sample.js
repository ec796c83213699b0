// sample|echo: echoes what it gets. ServiceAPI is set by the agent before any function is called.

// APXML from APClient or another service: log it and send it on to the server, with the
// message token copied into an echo token.
function apia_input(apxml)
{
    ServiceAPI.getLogger().info("sample|echo input: " + apxml);
    apxml.setToken("echo", apxml.getValue("message"));
    return apxml;
}

// APXML from the server or from SubmitAPXML: answer with a Response that carries the tokens of
// the request and its method.
function apia_response(apxml)
{
    var reply = ServiceAPI.createAPXML();
    reply.setMethod("Response");
    for (var tokens = apxml.getTokens(); tokens.hasNext();)
    {
        var token = tokens.next();
        reply.setToken(token.getKey(), token.getValue(), token.getType());
    }
    reply.setToken("echo_method", apxml.getMethod());
    return reply;
}

// Plain HTTP to /http/sample_echo: answer with the method and path that were requested.
function apia_http(request, response)
{
    response.setBodyString("echo: " + request.getProperty("http.method") + " " + request.getProperty("http.request"));
    return response;
}

// IntegrationServiceRequest2 actions for the global services that the heartbeat brings from the
// central server: call_agent calls agent_id of sample|echo on the agent named by its agent param,
// at the URL and with the password of that agent's registration; agent_id answers with the id of
// the agent it runs on.
function call_agent(params)
{
    var request = ServiceAPI.createIntegrationServiceRequest();
    request.setAgentId(params.get("agent"));
    request.setDomain("sample");
    request.setName("echo");
    request.setAction("agent_id");
    return request.send();
}

function agent_id(params)
{
    return ServiceAPI.getConfiguration().getAgentId();
}

// Retry and discard: an input with a "fail" token throws. "retry" throws a RetriableException
// that asks for three attempts one second apart; any other value is an unexpected error.
var sample_echo_input = apia_input;
apia_input = function(apxml)
{
    var retriable = Packages.com.telviro.integrationagent.exceptions.retriable;
    var fail = apxml.getValue("fail");
    var why = "sample|echo fails on purpose: " + apxml.getValue("message");
    if (fail == "retry")
    {
        throw new retriable.RetriableException(new java.lang.Exception(why),
            new retriable.MaxAttemptRetryPolicy(3, new retriable.FixedDelayPolicy(1000)));
    }
    if (fail != null)
    {
        throw new Error(why);
    }
    return sample_echo_input(apxml);
};

// A message whose attempts are spent: log it and send it on to the server with a discarded token
// holding the number of attempts.
function apia_discard(payload, lastException, numAttempts, firstAttemptTimestamp)
{
    ServiceAPI.getLogger().warn("sample|echo discards after " + numAttempts + " attempt(s): " + lastException);
    // A discarded HTTP request (its Properties) gets no answer.
    if (payload.getClass().getName() == "java.util.Properties")
    {
        return null;
    }
    payload.setToken("discarded", String(numAttempts));
    return payload;
}

// IntegrationServiceRequest(2) action: answers with the message it was given and who answered.
function echo_action(params)
{
    ServiceAPI.getLogger().info("sample|echo echo_action: " + params);
    var result = new java.util.HashMap();
    result.put("echo", params.get("message"));
    result.put("service", "sample|echo");
    return result;
}

// IntegrationServiceRequest(2) action: calls the action of the service named in its params
// (domain, name, action) through an IntegrationServiceRequest and answers with its result.
function call_service(params)
{
    var request = ServiceAPI.createIntegrationServiceRequest();
    request.setDomain(params.get("domain"));
    request.setName(params.get("name"));
    request.setAction(params.get("action"));
    request.setToken("message", params.get("message"));
    return request.send();
}

// IntegrationServiceRequest(2) action: GETs the url in its params with an
// IntegrationServiceHttpClient (through proxy_host:proxy_port when given) and answers with the body.
function http_get(params)
{
    var client = new Packages.com.telviro.integrationagent.script.api.IntegrationServiceHttpClient();
    client.setUrl(params.get("url"));
    if (params.get("proxy_host") != null)
    {
        client.setProxy(params.get("proxy_host"), parseInt(params.get("proxy_port")),
            params.get("proxy_user"), params.get("proxy_password"), params.get("proxy_ntlm_domain"));
    }
    var response = client.get();
    try
    {
        return "" + client.getResponseAsString(response);
    }
    finally
    {
        client.releaseConnection(response);
    }
}

// IntegrationServiceRequest(2) action that throws, for the fault its caller gets.
function fail(params)
{
    throw new Error("sample|echo fail: " + params.get("message"));
}

// Lifecycle hooks: log each one.
function apia_startup()  { ServiceAPI.getLogger().info("sample|echo apia_startup"); }
function apia_suspend()  { ServiceAPI.getLogger().info("sample|echo apia_suspend"); }
function apia_resume()   { ServiceAPI.getLogger().info("sample|echo apia_resume"); }
function apia_shutdown() { ServiceAPI.getLogger().info("sample|echo apia_shutdown"); }
