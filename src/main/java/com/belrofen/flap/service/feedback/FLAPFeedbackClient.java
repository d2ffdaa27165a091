package com.belrofen.flap.service.feedback;

import com.belrofen.flap.service.FLAPClient;

/**
 * A Client-Delegate to receive callbacks about your interaction with 
 * {@link FLAPService}.
 */
public class FLAPFeedbackClient extends FLAPClient {
}
