/*
 * Runs ClientResourceGeneratorMain.main end to end against a fresh TouchstoneStandIn server,
 * started before each test and stopped after it, then reads back over REST what that server
 * stored. The helpers header and encounter pull the MessageHeader and the Encounter out of each
 * stored message Bundle. The tests cover the four-message testsuite run, each single user story,
 * the refused illegal message, usage errors and createPatientOnServer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.client.api.IGenericClient;

import client.ClientResourceGeneratorMain;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Encounter;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Resource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Runs the program as a user does, against the stand-in for the Touchstone server, and reads
 * what the stand-in stored.
 */
class ClientResourceGeneratorMainTest {

	private static final FhirContext CTX = FhirContext.forR4();

	private Server standIn;
	private String url;

	@BeforeEach
	void startStandIn() throws Exception {
		standIn = TouchstoneStandIn.start(0);
		url = "http://localhost:" + ((ServerConnector) standIn.getConnectors()[0]).getLocalPort() + "/fhir4-0-1/";
	}

	@AfterEach
	void stopStandIn() throws Exception {
		standIn.stop();
	}

	/**
	 * Each call opens a new reader client and searches every stored resource of the type; the
	 * order assertions below rely on the search returning messages in the order they were sent.
	 */
	private <T extends Resource> List<T> stored(Class<T> type) {
		IGenericClient reader = CTX.newRestfulGenericClient(url);
		Bundle found = reader.search().forResource(type).returnBundle(Bundle.class).execute();
		return found.getEntry().stream().map(entry -> type.cast(entry.getResource())).toList();
	}

	/**
	 * Takes the MessageHeader by position, as buildMessage puts it first; a Bundle whose first
	 * entry is another type throws ClassCastException.
	 */
	private static MessageHeader header(Bundle message) {
		return (MessageHeader) message.getEntryFirstRep().getResource();
	}

	/**
	 * Finds the Encounter by type rather than position, and orElseThrow fails the test if a
	 * message has none.
	 */
	private static Encounter encounter(Bundle message) {
		return (Encounter) message.getEntry().stream().map(Bundle.BundleEntryComponent::getResource)
				.filter(Encounter.class::isInstance).findFirst().orElseThrow();
	}

	@Test
	void testsuiteTellsOneStayInFourMessages() throws Exception {
		ClientResourceGeneratorMain.main(new String[] { "testsuite", url });

		List<Bundle> messages = stored(Bundle.class);
		assertEquals(List.of("admit-inpatient", "start-leave-inpatient", "end-leave-inpatient", "discharge-inpatient-home"),
				messages.stream().map(message -> header(message).getEventCoding().getCode()).toList());
		assertEquals(List.of("in-progress", "onleave", "in-progress", "finished"),
				messages.stream().map(message -> encounter(message).getStatus().toCode()).toList());
		// All four messages focus the same Encounter reference, so one Encounter id runs through
		// the whole stay.
		assertEquals(1, messages.stream().map(message -> header(message).getFocusFirstRep().getReference()).distinct().count());
		// The fourth message is the discharge, the only story that sets the period end.
		assertTrue(encounter(messages.get(3)).getPeriod().hasEnd());
	}

	@ParameterizedTest
	@CsvSource({ "user_story_1, admit-inpatient, in-progress", "user_story_5, start-leave-inpatient, onleave",
			"user_story_6, end-leave-inpatient, in-progress", "user_story_7, discharge-inpatient-home, finished",
			"user_story_10, deceased-inpatient, finished", "user_story_11, cancel-admit-inpatient, entered-in-error" })
	void eachUserStorySendsItsEvent(String keyword, String event, String status) throws Exception {
		ClientResourceGeneratorMain.main(new String[] { keyword, url });

		List<Bundle> messages = stored(Bundle.class);
		// Each test starts an empty server, so exactly one Bundle means the story sent one
		// message.
		assertEquals(1, messages.size());
		assertEquals(event, header(messages.get(0)).getEventCoding().getCode());
		assertEquals(status, encounter(messages.get(0)).getStatus().toCode());
	}

	@Test
	void illegalMessageIsRefusedAndTheRunEndsNormally() throws Exception {
		ClientResourceGeneratorMain.main(new String[] { "user_story_11_fail", url });

		// A refused Bundle is not stored, so zero shows the refusal; main returning without
		// throwing shows the refusal was caught.
		assertEquals(0, stored(Bundle.class).size());
	}

	@ParameterizedTest
	@CsvSource({ "'', Exception:Missing parameters", "user_story_2 http://localhost/, Exception:Missing parameters",
			"user_story_1, Missing parameters", "user_story_1 localhost:8080, Exception:The touchstone url shall contain a http reference" })
	void usageErrorsStopTheProgram(String args, String message) {
		Exception error = assertThrows(Exception.class,
				() -> ClientResourceGeneratorMain.main(args.isEmpty() ? new String[0] : args.split(" ")));
		assertTrue(error.getMessage().startsWith(message), error.getMessage());
	}

	@Test
	void createPatientOnServerCreatesTheMissingPatient() throws Exception {
		ClientResourceGeneratorMain.main(new String[] { "user_story_1", url });
		// After the admission run, this leaves exactly one Patient on the server, built from the
		// same test data.
		ClientResourceGeneratorMain.createPatientOnServer();

		List<Patient> patients = stored(Patient.class);
		assertEquals(1, patients.size());
		Patient patient = patients.get(0);
		assertEquals("2510010149", patient.getIdentifierFirstRep().getValue());
		assertEquals("Hansen", patient.getNameFirstRep().getFamily());
		// The given names Bruno and Test are joined with a space into Bruno Test.
		assertEquals("Bruno Test", patient.getNameFirstRep().getGivenAsSingleString());
		assertTrue(patient.getManagingOrganization().hasReference());
	}

}
