// Stand-in MongoDB server for the tests: mongo-java-server's in-memory backend with SCRAM-SHA-1 sign-in.
package stubs;

import com.mongodb.internal.authentication.NativeAuthenticationHelper;
import com.ongres.scram.common.ScramFunctions;
import com.ongres.scram.common.StringPreparation;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import de.bwaldvogel.mongo.wire.message.MongoMessage;

import java.util.Base64;

import static com.ongres.scram.common.ScramMechanism.SCRAM_SHA_1;

public final class MongoServerStub extends MemoryBackend {

    private final String username;

    /**
     * SCRAM salted password computed once in the constructor; each proof check derives the client,
     * stored and server keys from it.
     */
    private final byte[] saltedPassword;

    public MongoServerStub(final String username, final String pwd) {
        this.username = username;
        // For SCRAM-SHA-1, MongoDB uses its legacy hash of user name and password as the secret,
        // so that hash is salted instead of the raw password.
        char[] hash = NativeAuthenticationHelper.createAuthenticationHash(username, pwd.toCharArray()).toCharArray();
        // The user name bytes are the salt and 4096 the iteration count; serverFirst must
        // advertise exactly these.
        this.saltedPassword = ScramFunctions.saltedPassword(SCRAM_SHA_1, StringPreparation.NO_PREPARATION, hash, username.getBytes(), 4096);
    }

    @Override
    public Document handleMessage(final MongoMessage message) {
        Document command = message.getDocument();
        boolean start = command.containsKey("saslStart");
        // Only SASL commands are answered here; every other command goes to the in-memory backend.
        if (!start && !command.containsKey("saslContinue")) {
            return super.handleMessage(message);
        }
        String payload = new String(((BinData) command.get("payload")).getData());
        // Reads the nonce between ",r=" and the next comma, e.g. "n=clerk,r=abc" gives "abc".
        String nonce = payload.split(",r=")[1].split(",")[0];
        // In saslContinue the nonce is the client nonce plus "stub", so dropping four characters
        // rebuilds serverFirst with no stored state.
        String clientNonce = start ? nonce : nonce.substring(0, nonce.length() - 4);
        String serverFirst = "r=" + clientNonce + "stub,s=" + Base64.getEncoder().encodeToString(this.username.getBytes()) + ",i=4096";
        if (start) {
            return reply(false, serverFirst);
        }
        // SCRAM auth message: client-first-bare, server-first, then client-final without its ",p="
        // proof.
        String authMessage = "n=" + this.username + ",r=" + clientNonce + "," + serverFirst + "," + payload.split(",p=")[0];
        byte[] proof = Base64.getDecoder().decode(payload.split(",p=")[1]);
        if (!ScramFunctions.verifyClientProof(SCRAM_SHA_1, proof, ScramFunctions.storedKey(SCRAM_SHA_1, ScramFunctions.clientKey(SCRAM_SHA_1, this.saltedPassword)), authMessage)) {
            throw new MongoServerError(18, "Authentication failed.");
        }
        return reply(true, "v=" + Base64.getEncoder().encodeToString(ScramFunctions.serverSignature(SCRAM_SHA_1, ScramFunctions.serverKey(SCRAM_SHA_1, this.saltedPassword), authMessage)));
    }

    /**
     * conversationId is fixed at 1, and done is true only after the proof is verified.
     */
    private static Document reply(final boolean done, final String payload) {
        return new Document("conversationId", 1).append("done", done).append("payload", new BinData(payload.getBytes())).append("ok", 1);
    }
}
