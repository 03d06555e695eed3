package client.useCases.hospitalnotification;

import java.util.Date;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.rest.api.MethodOutcome;
import ca.uhn.fhir.rest.client.api.IGenericClient;

import client.profiles.ResourceHelper;
import client.profiles.ResourcePatient;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.Bundle.BundleType;
import org.hl7.fhir.r4.model.Coding;
import org.hl7.fhir.r4.model.Encounter;
import org.hl7.fhir.r4.model.Encounter.EncounterStatus;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.MessageHeader;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;
import org.hl7.fhir.r4.model.Resource;

/**
 * Builds the hospital notification messages of one hospital stay and sends them on the given
 * client.
 */
public class UseCaseBuilderHospitalNotification {

	private static final String CPR = "2510010149";
	private static final String ORGANIZATION_PROFILE = "http://medcomfhir.dk/fhir/core/1.0/StructureDefinition/medcom-core-organization";
	private static final String EVENT_CODES = "http://medcomfhir.dk/fhir/hospitalnotification/CodeSystem/medcom-messaging-eventCodes";
	private static final String SOURCE_ENDPOINT = "http://localhost/ClientResourceGenerator";

	private final IGenericClient client;
	private final Organization hospital;
	private final Patient patient;
	private final Encounter encounter = new Encounter();

	public UseCaseBuilderHospitalNotification(FhirContext ctx, IGenericClient client) {

		this.client = client;

		ResourceHelper helper = new ResourceHelper();
		hospital = helper.getMedComOrganization(ORGANIZATION_PROFILE);
		patient = new ResourcePatient(CPR, helper.getHumanNamesMale2(), hospital, ctx).get();

		encounter.setId(IdType.newRandomUuid());
		encounter.setClass_(new Coding("http://terminology.hl7.org/CodeSystem/v3-ActCode", "IMP", "inpatient encounter"));
		encounter.setSubject(new Reference(patient));
		encounter.setServiceProvider(new Reference(hospital));
		encounter.getPeriod().setStart(new Date());
	}

	public Patient getPatient() {
		return patient;
	}

	public Encounter getEncounter() {
		return encounter;
	}

	/**
	 * Sets the stay's status and builds the message that tells of the event: the MessageHeader
	 * first, then the Encounter, the Patient and the hospital.
	 */
	public Bundle buildMessage(EncounterStatus status, String eventCode) {

		encounter.setStatus(status);

		MessageHeader header = new MessageHeader();
		header.setId(IdType.newRandomUuid());
		header.setEvent(new Coding(EVENT_CODES, eventCode, null));
		header.getSource().setEndpoint(SOURCE_ENDPOINT);
		header.addDestination().setEndpoint(client.getServerBase());
		header.setSender(new Reference(hospital));
		header.addFocus(new Reference(encounter));

		Bundle message = new Bundle();
		message.setType(BundleType.MESSAGE);
		message.setTimestamp(new Date());
		for (Resource resource : new Resource[] { header, encounter, patient, hospital }) {
			message.addEntry().setFullUrl(resource.getIdElement().getValue()).setResource(resource);
		}
		return message;
	}

	/**
	 * Sends the message to the server as XML, the Content-Type that the client's interceptors
	 * set, and prints the id that the server gave it.
	 */
	public void send(Bundle message) {

		MethodOutcome outcome = client.create().resource(message).encodedXml().execute();
		System.out.println("Message sent, id = " + outcome.getId().getValue());
	}

}
