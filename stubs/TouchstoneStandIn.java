// A stand-in for the Touchstone test server, which can't be had here. It is a plain FHIR R4
// server on embedded Jetty: it stores the Patients and Bundles that it is sent, answers read and
// search, and refuses with 422 and an OperationOutcome any resource that breaks the base FHIR R4
// rules. The MedCom profiles that the resources claim are not loaded.

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.support.DefaultProfileValidationSupport;
import ca.uhn.fhir.rest.server.RestfulServer;
import ca.uhn.fhir.rest.server.interceptor.RequestValidatingInterceptor;
import ca.uhn.fhir.rest.server.provider.HashMapResourceProvider;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.hl7.fhir.common.hapi.validation.support.CommonCodeSystemsTerminologyService;
import org.hl7.fhir.common.hapi.validation.support.InMemoryTerminologyServerValidationSupport;
import org.hl7.fhir.common.hapi.validation.support.SnapshotGeneratingValidationSupport;
import org.hl7.fhir.common.hapi.validation.support.ValidationSupportChain;
import org.hl7.fhir.common.hapi.validation.validator.FhirInstanceValidator;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Patient;

public class TouchstoneStandIn {

	/**
	 * Starts the server on the given port (0 for any free port) under /fhir4-0-1/.
	 */
	public static Server start(int port) throws Exception {

		FhirContext ctx = FhirContext.forR4();
		RestfulServer fhirServer = new RestfulServer(ctx);
		fhirServer.registerProviders(new HashMapResourceProvider<>(ctx, Patient.class),
				new HashMapResourceProvider<>(ctx, Bundle.class));

		FhirInstanceValidator validator = new FhirInstanceValidator(new ValidationSupportChain(
				new DefaultProfileValidationSupport(ctx), new InMemoryTerminologyServerValidationSupport(ctx),
				new CommonCodeSystemsTerminologyService(ctx), new SnapshotGeneratingValidationSupport(ctx)));
		validator.setErrorForUnknownProfiles(false);
		RequestValidatingInterceptor validating = new RequestValidatingInterceptor();
		validating.addValidatorModule(validator);
		fhirServer.registerInterceptor(validating);

		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(fhirServer), "/fhir4-0-1/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0])).join();
	}

}
