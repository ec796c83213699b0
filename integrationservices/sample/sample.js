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
