// sample|custom: answers the operations of its SOAP interface, sample.custom.Greeter.

// The greeting of greet, set when the SOAP interface is deployed.
var greeting = null;

// Called when the service's SOAP interface is deployed, with its Axis SOAPService.
function apia_webservice_init(service)
{
    greeting = "Hello from " + service.getName() + ", ";
}

// The Greeter operation greet(name).
function greet(name)
{
    return greeting + name;
}

// Queued APXML (from APClient or another service): sample|custom takes its requests over its SOAP
// interface only, so it refuses them with an error.
function apia_input(apxml)
{
    throw new Error("sample|custom takes no queued input: " + apxml.getValue("message"));
}
