/*
 * Runs hospital notification use cases from the command line against a FHIR R4 server given by
 * URL. main builds one R4 FhirContext, then handleArgs reads the arguments as keyword and URL
 * pairs. For each pair it checks the URL, builds a new generic client with logging and header
 * interceptors, wraps it in a use case object and calls one or more of its scenario methods
 * between banner lines. The static ctx and client fields are shared state: ctx must exist before
 * any client is made, and client is replaced for every pair. createPatientOnServer reads a fixed
 * patient and creates it when the server reports it missing, using whatever client was set last.
 */
package client;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.parser.IParser;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.client.api.ServerValidationModeEnum;
import ca.uhn.fhir.rest.client.interceptor.AdditionalRequestHeadersInterceptor;
import ca.uhn.fhir.rest.client.interceptor.LoggingInterceptor;
import ca.uhn.fhir.rest.server.exceptions.ResourceNotFoundException;

import client.profiles.ResourceHelper;
import client.profiles.ResourcePatient;
import client.useCases.hospitalnotification.UseCaseBuilderHospitalNotification;
import client.useCases.hospitalnotification.UseCaseHospitalNotification;

import org.hl7.fhir.r4.model.Patient;

public class ClientResourceGeneratorMain {

	/**
	 * Shared FHIR context, set once in main before any argument is handled;
	 * createUseCaseNotification, createPatient and createPatientOnServer all read it, so calling
	 * them before main runs leaves it null.
	 */
	static FhirContext ctx = null;
	/**
	 * Current REST client, overwritten on each call to createUseCaseNotification;
	 * registerInterceptors and createPatientOnServer act on whichever client was assigned last.
	 */
	static IGenericClient client = null;
	protected static IParser parser;

	public static void main(String[] args) throws Exception {
		
		// Create a context for R4
		ClientResourceGeneratorMain.ctx = FhirContext.forR4();	
		// Turns off the capability statement check the client would otherwise run before its first
		// request; it is set on the factory before handleArgs so that every client created later
		// inherits it.
		ClientResourceGeneratorMain.ctx.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
		handleArgs(args);
	}

	private static void handleArgs(String[] args) throws Exception {

		// Same text is reported for no arguments, an unknown keyword and a keyword with no URL
		// after it.
		String error = "Missing parameters, the request shall contain two parameters, first parameter is reference to"
				+ " the user story and second parameter is the Touchstone url, like:" 
				+ "\nuser_story_X <touchstone_url> \nwhere X may be 1,5,6,7,10,11. A touchstone url is like http://touchstone.aegis.net:49917/fhir4-0-1/\n";

		try {
			String touchStoneUrl = null;

			// This exception is caught by the generic catch below, so the caller sees the usage
			// text prefixed with "Exception:".
			if (args.length == 0) {
				throw new IllegalArgumentException(error);
			} else {

				// Arguments are consumed two at a time, since each case advances j past its URL;
				// for example "user_story_1 URL_A user_story_5 URL_B" runs story 1 on a client for
				// URL_A and then story 5 on a new client for URL_B.
				for (int j = 0; j < args.length; j++) {

					switch (args[j]) {

					case "testsuite":
						
						// When the keyword is the last argument, args[j] is out of range; that
						// ArrayIndexOutOfBoundsException is caught below and turned into the bare
						// usage text.
						j++;
						touchStoneUrl = args[j];
					
						System.out.println("*****************************************************************");
						System.out.println("** Run of Test suite with Touchstone url: " + touchStoneUrl + " ++");
						System.out.println("*****************************************************************");
					
						// All four scenarios share one client and run in the order 1, 5, 6, 7;
						// stories 10 and 11 run only through their own keywords.
						UseCaseHospitalNotification useCaseHospitalNotification = createUseCaseNotification(
								validateTouchstoneUrl(touchStoneUrl));
					
						useCaseHospitalNotification.UF_H_V_1();
						useCaseHospitalNotification.UF_H_V_5();
						useCaseHospitalNotification.UF_H_V_6();
						useCaseHospitalNotification.UF_H_V_7();
					
						System.out.println("*****************************************************************");
						System.out.println("** Run of Test suite with Touchstone url: " + touchStoneUrl + " ++");		
						System.out.println("*****************************************************************");
						break;		
						
					case "user_story_1":
						
						j++;
						touchStoneUrl = args[j];
						
						System.out.println("*****************************************************************");
						System.out.println("** Run of user story 1 with Touchstone url: " + touchStoneUrl + " ++");
						System.out.println("*****************************************************************");
						
						createUseCaseNotification(validateTouchstoneUrl(touchStoneUrl)).UF_H_V_1();
						
						System.out.println("*****************************************************************");
						System.out.println("** Run of user story 1 with Touchstone url: " + touchStoneUrl + " ++");		
						System.out.println("*****************************************************************");
						break;

					case "user_story_5":
						
						j++;
						touchStoneUrl = args[j];
						
						System.out.println("*****************************************************************");
						System.out.println("** Run of user story 5 with Touchstone url: " + touchStoneUrl + " ++");
						System.out.println("*****************************************************************");
						
						createUseCaseNotification(validateTouchstoneUrl(touchStoneUrl)).UF_H_V_5();
						
						System.out.println("*****************************************************************");
						System.out.println("** Run of user story 5 with Touchstone url: " + touchStoneUrl + " ++");		
						System.out.println("*****************************************************************");
						break;

					case "user_story_6":
				
						j++;
						touchStoneUrl = args[j];
						
						System.out.println("*****************************************************************");
						System.out.println("** Run of user story 6 with Touchstone url: " + touchStoneUrl + " ++");
						System.out.println("*****************************************************************");
						
						createUseCaseNotification(validateTouchstoneUrl(touchStoneUrl)).UF_H_V_6();
						
						System.out.println("*****************************************************************");
						System.out.println("** Run of user story 6 with Touchstone url: " + touchStoneUrl + " ++");		
						System.out.println("*****************************************************************");
						break;

					case "user_story_7":
						
						j++;
						touchStoneUrl = args[j];
						
						System.out.println("***************************************************************************");
						System.out.println("** Run of user story 7 with Touchstone url: " + touchStoneUrl + " ++");
						System.out.println("***************************************************************************");
						
						createUseCaseNotification(validateTouchstoneUrl(touchStoneUrl)).UF_H_V_7();
						
						System.out.println("***************************************************************************");
						System.out.println("** Run of user story 7 with Touchstone url: " + touchStoneUrl + " ++");		
						System.out.println("***************************************************************************");
						break;

					case "user_story_10":
						
						j++;
						touchStoneUrl = args[j];
						
						System.out.println("***************************************************************************");
						System.out.println("** Run of user story 10 with Touchstone url: " + touchStoneUrl + " ++");
						System.out.println("***************************************************************************");
						
						createUseCaseNotification(validateTouchstoneUrl(touchStoneUrl)).UF_H_V_10();
						
						System.out.println("***************************************************************************");
						System.out.println("** Run of user story 10 with Touchstone url: " + touchStoneUrl + " ++");		
						System.out.println("***************************************************************************");
						break;

					case "user_story_11":
						
						j++;
						touchStoneUrl = args[j];
						
						System.out.println("***************************************************************************");
						System.out.println("** Run of user story 11 with Touchstone url: " + touchStoneUrl + " ++");
						System.out.println("***************************************************************************");
						
						createUseCaseNotification(validateTouchstoneUrl(touchStoneUrl)).UF_H_V_11();
						
						System.out.println("***************************************************************************");
						System.out.println("** Run of user story 11 with Touchstone url: " + touchStoneUrl + " ++");		
						System.out.println("***************************************************************************");
						break;
						
					case "user_story_11_fail":
						
						j++;
						touchStoneUrl = args[j];
												
						System.out.println("***************************************************************************");
						System.out.println("** Run of user story 11 with illegal message and Touchstone url: " + touchStoneUrl + " ++");
						System.out.println("***************************************************************************");
	
						createUseCaseNotification(validateTouchstoneUrl(touchStoneUrl)).UF_H_V_11_fail();
	
						System.out.println("***************************************************************************");
						System.out.println("** Run of user story 11 with illegal message and Touchstone url: " + touchStoneUrl
								+ " ++");
						System.out.println("***************************************************************************");
	
						break;
						
					// Any unrecognised token, including a URL given without a keyword, ends
					// processing; pairs earlier in the list have already run.
					default:
						throw new Exception(error);

					}

				}
			}
		} catch (ArrayIndexOutOfBoundsException ae) {
			// An exception thrown here escapes the method directly, because sibling catch blocks
			// do not catch each other.
			throw new Exception(error);
		} catch (Exception e) {
			// Wraps every other failure, including those raised by the scenario methods, keeping
			// the original as the cause.
			throw new Exception("Exception:" + e.getMessage(), e);
		}
	}

	private static String validateTouchstoneUrl(String touchstoneUrl) throws IllegalArgumentException {

		if (touchstoneUrl == null) {
			throw new IllegalArgumentException("The touchstone url is missing - please add the touchstone url to your request"
					+ " - like http://touchstone.aegis.net:49920/fhir4-0-1/");
		}

		if (!touchstoneUrl.contains("http://")) {
			throw new IllegalArgumentException("The touchstone url shall contain a http reference");
		}

		return touchstoneUrl;
	}

	/**
	 * A new client is built on every call and assigned to the static field before interceptors are
	 * registered, so interceptors never pile up on one client across calls.
	 */
	private static UseCaseHospitalNotification createUseCaseNotification(String touchStoneUrl) {
		
		client = ctx.newRestfulGenericClient(touchStoneUrl);
		registerInterceptors();
		
		return new UseCaseHospitalNotification(new UseCaseBuilderHospitalNotification(ctx, client));
	}

	/**
	 * Registers four interceptors on the current static client, so it must run after client is
	 * assigned.
	 */
	private static void registerInterceptors() {

		// Create a logging interceptor
		LoggingInterceptor loggingInterceptor = new LoggingInterceptor();
		// Request summary and body are both logged, so every outgoing resource appears in the log.
		loggingInterceptor.setLogRequestSummary(true);
		loggingInterceptor.setLogRequestBody(true);
		client.registerInterceptor(loggingInterceptor);

		// Create accept interceptor
	    AdditionalRequestHeadersInterceptor interceptor = new AdditionalRequestHeadersInterceptor();
		
	    // Asks the server to answer in FHIR XML.
	    interceptor.addHeaderValue("Accept", "application/fhir+xml");
		client.registerInterceptor(interceptor);
		
		// Create User key interceptor
		AdditionalRequestHeadersInterceptor key_interceptor = new AdditionalRequestHeadersInterceptor();
		// Sends this fixed USER_KEY header on every request made by the client.
		key_interceptor.addHeaderValue("USER_KEY", "YOUR_USER_KEY");		
		client.registerInterceptor(key_interceptor);
		
		// Create content type interceptor
		AdditionalRequestHeadersInterceptor content_interceptor = new AdditionalRequestHeadersInterceptor();	
		// Content-Type is set as a plain extra header on every request, including requests that
		// carry no body.
		content_interceptor.addHeaderValue("Content-Type", "application/fhir+xml");
		client.registerInterceptor(content_interceptor);
		
	}

	/**
	 * Passes the given id, a name list from ResourceHelper and an organization built from
	 * organizationUrl to ResourcePatient, and returns the Patient from its get().
	 */
	private static Patient createPatient(String cpr, String organizationUrl) {
		
		// create the patient
		ResourceHelper helper = new ResourceHelper();
		return new ResourcePatient(cpr,helper.getHumanNamesMale2(),helper.getMedComOrganization(organizationUrl),ctx).get();
		
	}

	/**
	 * Depends on client having been set by createUseCaseNotification; with no prior call the
	 * static client is null.
	 */
	public static void createPatientOnServer() {
	
		String cpr = "2510010149";
		// Read the patient from the server, create it if it is not found.
		try {
					
			// The fixed id is used both as the resource id for the read and as the first argument
			// to createPatient in the not-found branch.
			Patient patient = client.read().resource(Patient.class).withId(cpr).execute();
			// Output is encoded as pretty JSON locally, whatever format the server sent back.
			System.out.println("Output =" + ctx.newJsonParser().setPrettyPrint(true).encodeResourceToString(patient));
			
		} catch (ResourceNotFoundException e) {
			
			// Create patient resource to the server
			MethodOutcome outcome =
				client.create().resource(createPatient(cpr,"http://medcomfhir.dk/fhir/core/1.0/StructureDefinition/medcom-core-organization")).prettyPrint().encodedXml().execute();
			
			// Prints the created flag reported in the server's response to the create request.
			System.out.println("Method outcome success = " + outcome.getCreated());
			
		}
			
	}

}
