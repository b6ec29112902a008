/*
 * Stand-in for TIBCO's engine Hawk method GetProcessDefsMethod, written from what this project calls.
 * Not TIBCO's code.
 */
package com.tibco.pe.hawk;

public class GetProcessDefsMethod extends HawkMethod {
}
