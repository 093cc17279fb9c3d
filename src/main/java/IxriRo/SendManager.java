/*
 * Tracks sent packets and drives the loss detection timer of a QUIC connection across three packet
 * number spaces: initial, handshake and application, indexed 0 to 2. Acks and sent packets are
 * handed to the matching PacketNumberSpace, and the timer is then recomputed. The earliest
 * time-threshold loss time wins; if there is none, a probe timeout is armed whose length doubles
 * with each consecutive expiry. onLossTimerExpired either reports lost packets or sends probes,
 * then re-arms the timer.
 */
package IxriRo;

import java.util.Vector;

class SendManager
{
    private PacketNumberSpace[] packetSpaces = new PacketNumberSpace[3];
    public long totalSent = 0;
    public long totalAcked = 0;
    public long totalLost = 0;
    QuicConnectionContext connection = null;
    RttEstimator rttEstimator = null;
    /**
     * Number of consecutive probe timeouts, used as the doubling exponent. It is reset when a
     * packet is recorded after the peer completed address validation, and when a space is
     * discarded.
     */
    int ptoCount = 0;
    /**
     * 0 means the timer is disarmed.
     */
    long lossTimer = 0;

    public SendManager(QuicConnectionContext connection) {
        this.connection = connection;
        this.rttEstimator = this.connection.getRttEstimator();
        this.packetSpaces[0] = new PacketNumberSpace(this);
        this.packetSpaces[1] = new PacketNumberSpace(this);
        this.packetSpaces[2] = new PacketNumberSpace(this);
    }

    public void processAck(AckFrame ackFrame) {
        // Acks with a negative space index are ignored, and the timer is recomputed only when the
        // ack acknowledged something new.
        if(ackFrame.hasAck() && ackFrame.getSpace() >= 0) {
            this.packetSpaces[ackFrame.getSpace()].onAckReceived(ackFrame);
            if(ackFrame.hasNewlyAcked()){
                this.updateLossTimer();
            }
        }
    }

    public void recordSentPacket(int packetSpace, SentPacket packet, long time) {
        // If the space rejects the packet, nothing else happens; otherwise the key manager is told
        // the space's largest sent packet number.
        if(!packetSpaces[packetSpace].onPacketSent(packet, time))
        {
            return;
        }

        this.connection.getKeyManager().onPacketSent(packetSpace, true, packetSpaces[packetSpace].largestSent);
        if(this.connection.peerCompletedAddressValidation()){
            this.ptoCount = 0;
        }
        this.updateLossTimer();
    }

    public PacketInfo getPacketSpace(int packetSpace) {
        return this.packetSpaces[packetSpace].getInfo();
    }

    public void updateLossTimer(){
        long[] mix = this.getEarliestLossTime();
        // A pending time-threshold loss takes precedence. The probe timer is armed only while
        // ack-eliciting data is in flight or the peer has not completed address validation.
        if(mix[0] != 0){
            this.lossTimer = mix[0];
            if(this.connection.isLogEnabled()){
                this.log("Update the LossDetectionTimer to " + this.lossTimer + "(Time Threshold Loss Detection)");
            }
        } else{
            if(this.hasAckElicitingInFlight() || !this.connection.peerCompletedAddressValidation()){
                mix = this.getPtoTimeAndSpace();
                this.lossTimer = mix[0];
                if(this.connection.isLogEnabled()){
                    this.log("Update the LossDetectionTimer to " + this.lossTimer + "(PTO count(" + this.ptoCount + "))");
                }
            } else{
                this.lossTimer = 0;
            }
        }
    }

    public void onLossTimerExpired(){
        long[] mix = this.getEarliestLossTime();
        long lossTime = mix[0];
        int packetSpace = (int)mix[1];
        // A loss time means packets have crossed the time threshold. They are reported and the
        // timer is re-armed, with ptoCount left unchanged.
        if(lossTime != 0){
            Vector lossPackets = this.packetSpaces[packetSpace].detectLostPackets();
            if(lossPackets.size() == 0){
                throw new ProtocolException("BUG: lossPackets.size() == 0");
            } else{
                // If time threshold loss detection, mark these packets as lost.
                this.connection.onPacketsLost(lossPackets);
                if(this.connection.isLogEnabled()){
                    this.log("Packets lost detected, Reason: Time threshold exceed.");
                }
                updateLossTimer();
                return;
            }
        }

        // Check No InFlight
        if(!this.hasAckElicitingInFlight()){
            if(this.connection.peerCompletedAddressValidation()){
                throw new ProtocolException("BUG: peerCompletedAddressValidation");
            }
            // With nothing in flight, the probe goes to the handshake space (1) if handshake keys
            // exist, otherwise to the initial space (0).
            if(this.isAddressValidationPending()){
                this.connection.sendProbePackets(1, false);
            } else{
                this.connection.sendProbePackets(0, false);
            }
        } else{
            if(this.connection.isLogEnabled()){
                this.log("PTO timeout, Try to send one/two more packets");
            }
            long[] ptoMix = this.getPtoTimeAndSpace();
            this.connection.sendProbePackets((int)ptoMix[1], true);
        }
        // Each expiry doubles the next duration; for example, a base probe timeout of 300 becomes
        // 300 * 4 = 1200 after two expiries.
        ptoCount++;
        updateLossTimer();
    }

    public Vector discardPacketSpace(int packetSpace){
        if(packetSpace == 2){
            throw new ProtocolException("BUG: discard APP Packet Number Space");
        }
        // The discarded space's packets are returned to the caller, its list is replaced by an
        // empty one, and its loss and last ack-eliciting times are zeroed.
        PacketNumberSpace timeout = this.packetSpaces[packetSpace];
        Vector sendPackets = timeout.sentPackets.removeAll();
        timeout.sentPackets = new PacketList();
        timeout.lastAckElicitingTime = 0;
        timeout.lossTime = 0;
        this.ptoCount = 0;
        this.updateLossTimer();
        return sendPackets;
    }

    /**
     * Returns {time, space}, where time 0 means no space has a loss time. A later space replaces
     * the current pick when nothing is picked yet or its nonzero time is earlier. For example,
     * times 0, 50 and 40 give space 2 with time 40, and ties keep the earlier space.
     */
    private long[] getEarliestLossTime(){
        long lossTime = 0;
        int packetSpace = 0;
        PacketNumberSpace[] spaces = this.packetSpaces;
        PacketNumberSpace initialSpace = spaces[0];
        if(initialSpace.lossTime != 0){
            lossTime = initialSpace.lossTime;
            packetSpace = 0;
        }
        PacketNumberSpace handshakeSpace = spaces[1];
        if(lossTime == 0 || (handshakeSpace.lossTime != 0 && handshakeSpace.lossTime < lossTime)){
            lossTime = handshakeSpace.lossTime;
            packetSpace = 1;
        }
        PacketNumberSpace appSpace = spaces[2];
        if(lossTime == 0 || (appSpace.lossTime != 0 && appSpace.lossTime < lossTime)){
            lossTime = appSpace.lossTime;
            packetSpace = 2;
        }
        return new long[]{lossTime, (long)packetSpace};
    }

    /**
     * The duration is the base probe timeout times 2^ptoCount. With nothing in flight, the timer
     * runs from now. Otherwise, each space with ack-eliciting data in flight proposes its last
     * ack-eliciting send time plus the duration, and the first proposal is taken unless a later
     * positive one is earlier.
     */
    private long[] getPtoTimeAndSpace(){
        PacketNumberSpace[] spaces = this.packetSpaces;
        PacketNumberSpace initialSpace = spaces[0];
        PacketNumberSpace handshakeSpace = spaces[1];
        PacketNumberSpace appSpaces = spaces[2];
        long ptoTime = 0;
        int packetSpace = 0;
        long duration = this.rttEstimator.getProbeTimeout(0) * (1 << this.ptoCount);
        if(!this.hasAckElicitingInFlight()){
            if(this.connection.peerCompletedAddressValidation()){
                throw new ProtocolException("BUG: peerCompletedAddressValidation");
            }
            if(this.isAddressValidationPending()){
                return new long[]{System.currentTimeMillis() + duration, 1};
            } else{
                return new long[]{System.currentTimeMillis() + duration, 0};
            }
        }

        long candidate;
        if(initialSpace.hasAckElicitingInFlight()){
            candidate = initialSpace.lastAckElicitingTime + duration;
            if(ptoTime == 0 || (candidate > 0 && candidate < ptoTime)){
                ptoTime = candidate;
                packetSpace = 0;
            }
        }

        if(handshakeSpace.hasAckElicitingInFlight()){
            candidate = handshakeSpace.lastAckElicitingTime + duration;
            if(ptoTime == 0 || (candidate > 0 && candidate < ptoTime)){
                ptoTime = candidate;
                packetSpace = 1;
            }
        }

        // The application space is only probed once the handshake is confirmed, and also waits for the peer's ack delay.
        if(this.connection.isHandshakeConfirmed() && appSpaces.hasAckElicitingInFlight()){
            candidate = appSpaces.lastAckElicitingTime + duration + this.connection.getPeerParameters().maxAckDelay * (1 << this.ptoCount);
            if(ptoTime == 0 || (candidate > 0 && candidate < ptoTime)){
                ptoTime = candidate;
                packetSpace = 2;
            }
        }

        return new long[]{ptoTime, packetSpace};
    }

    /**
     * Handshake keys present in either direction are read as pending address validation, which
     * sends probes to the handshake space.
     */
    private boolean isAddressValidationPending(){
        return this.connection.getKeyManager().getHandshakeReadKey() != null || this.connection.getKeyManager().getHandshakeWriteKey() != null;
    }

    public boolean hasAckElicitingInFlight(){
        return this.packetSpaces[0].hasAckElicitingInFlight() || this.packetSpaces[1].hasAckElicitingInFlight() || this.packetSpaces[2].hasAckElicitingInFlight();
    }

    /**
     * Only the application space is consulted.
     */
    public Vector getAckedPackets(long largestAcked){
        return this.packetSpaces[2].getAckedPackets(largestAcked);
    }
    public void log(String msg) {
        this.connection.writeLog("[Send Manager] " + msg);
    }
}
