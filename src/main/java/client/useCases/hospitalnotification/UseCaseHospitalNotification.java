package client.useCases.hospitalnotification;

import java.util.Date;

import ca.uhn.fhir.rest.server.exceptions.BaseServerResponseException;

import org.hl7.fhir.r4.model.Bundle;
import org.hl7.fhir.r4.model.DateTimeType;
import org.hl7.fhir.r4.model.Encounter.EncounterStatus;
import org.hl7.fhir.r4.model.OperationOutcome;
import org.hl7.fhir.r4.model.OperationOutcome.OperationOutcomeIssueComponent;

/**
 * One method a user story. The stories run on one object tell of one hospital stay.
 */
public class UseCaseHospitalNotification {

	private final UseCaseBuilderHospitalNotification builder;

	public UseCaseHospitalNotification(UseCaseBuilderHospitalNotification builder) {
		this.builder = builder;
	}

	/** The patient is admitted. */
	public void UF_H_V_1() {
		sendNotification(EncounterStatus.INPROGRESS, "admit-inpatient");
	}

	/** The patient starts a leave. */
	public void UF_H_V_5() {
		sendNotification(EncounterStatus.ONLEAVE, "start-leave-inpatient");
	}

	/** The leave ends. */
	public void UF_H_V_6() {
		sendNotification(EncounterStatus.INPROGRESS, "end-leave-inpatient");
	}

	/** The patient is discharged. */
	public void UF_H_V_7() {
		builder.getEncounter().getPeriod().setEnd(new Date());
		sendNotification(EncounterStatus.FINISHED, "discharge-inpatient-home");
	}

	/** The patient dies during the stay. */
	public void UF_H_V_10() {
		builder.getPatient().setDeceased(new DateTimeType(new Date()));
		sendNotification(EncounterStatus.FINISHED, "deceased-inpatient");
	}

	/** The admission notification was sent in error and is cancelled. */
	public void UF_H_V_11() {
		sendNotification(EncounterStatus.ENTEREDINERROR, "cancel-admit-inpatient");
	}

	/**
	 * The cancellation as an illegal message, whose MessageHeader is not the first entry. The
	 * server's refusal is caught and its issues are printed.
	 */
	public void UF_H_V_11_fail() {

		Bundle message = builder.buildMessage(EncounterStatus.ENTEREDINERROR, "cancel-admit-inpatient");
		message.getEntry().add(message.getEntry().remove(0));
		try {
			builder.send(message);
		} catch (BaseServerResponseException e) {
			System.out.println("The server refused the illegal message with status " + e.getStatusCode());
			if (e.getOperationOutcome() instanceof OperationOutcome outcome) {
				for (OperationOutcomeIssueComponent issue : outcome.getIssue()) {
					System.out.println(issue.getSeverity().toCode() + ": " + issue.getDiagnostics());
				}
			}
		}
	}

	private void sendNotification(EncounterStatus status, String eventCode) {
		builder.send(builder.buildMessage(status, eventCode));
	}

}
