#!/usr/bin/python3
"""Stand-in for the PelsaVel master (the server that commands agents), over a local RabbitMQ broker.

It speaks the agent's protocol (components.core.pelsavel.PelsaVelSyncQueue): the master owns the topic exchange
"pelsavel.<dealerNo>.<masterAgentId>"; every agent consumes the queue "<exchange>.<agentId>" bound with its agentId;
agents publish PelsaVelSyncData XML with routing key <masterAgentId> (messageId = packageId, replyTo = agentId,
correlationId = the remote session id when the message answers a remote command).

  master.py listen  --dealer D --master M [--dir DIR]
        declares the exchange and the master's queue, prints every package the agents send and keeps the last
        one of each agent (DIR/<agentId>.xml) and of each device (DIR/<agentId>-<deviceId>.xml)
  master.py command --dealer D --master M --agent A CMD [--device ID] [--toner ID] [--value S]
        sends one RemoteCommand (a components.core.interfaces.CommandEnum name) with a new session id
  master.py package --dealer D --master M --agent A [--device ID] [--full] [--dir DIR]
        sends one package built from the agent's last package: acknowledges it and hands back the agent's location
        (and, with --device, the device); --full asks the agent for a full sync (no lastUpSync)
Needs Debian python3-pika. Broker: localhost:5672, guest/guest (the agent's AmqConfig defaults).
"""
import argparse, datetime, os, sys, uuid
import xml.etree.ElementTree as ET
import pika


def exchange(a):
    return "pelsavel.%s.%s" % (a.dealer, a.master)


def connect():
    return pika.BlockingConnection(pika.ConnectionParameters("localhost"))


def text(root, path):
    e = root.find(path)
    return e.text if e is not None else None


def listen(a):
    ch = connect().channel()
    ch.exchange_declare(exchange(a), "topic", durable=True)
    queue = exchange(a) + "." + a.master
    ch.queue_declare(queue, durable=True)
    ch.queue_bind(queue, exchange(a), a.master)
    os.makedirs(a.dir, exist_ok=True)
    print("master %s listening on %s" % (a.master, queue), flush=True)

    def on_message(ch, method, props, body):
        root = ET.fromstring(body)
        agent, device = text(root, "agentId"), text(root, "deviceId")
        rc = root.find("remoteCommand")
        print("from %s package %s%s full=%s device=%s serial=%s toners=%s counters=%s changes=%s%s%s" % (
            agent, props.message_id, " RPC reply to " + props.correlation_id if props.correlation_id else "",
            text(root, "fullSync"), device, text(root, "deviceSerial"),
            len(root.findall("smtpDeviceData/printDevice/toners")),
            len(root.findall("smtpDeviceData/printDevice/counters")),
            len(root.findall("changedItems/changedItems")),
            " command=" + text(rc, "remoteCmd") if rc is not None else "",
            " client=%s %s" % (text(root, "pelsaVelClient/agentVersion"), text(root, "pelsaVelClient/agentIP"))
            if root.find("pelsaVelClient") is not None else ""), flush=True)
        with open(os.path.join(a.dir, agent + ".xml"), "wb") as f:
            f.write(body)
        if device:
            with open(os.path.join(a.dir, "%s-%s.xml" % (agent, device)), "wb") as f:
                f.write(body)
        ch.basic_ack(method.delivery_tag)

    ch.basic_consume(queue, on_message)
    try:
        ch.start_consuming()
    except KeyboardInterrupt:
        pass


def package(root, a, cmd=None):
    now = datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S.%f")[:-3]
    pkg = ET.Element("PelsaVelSyncData")
    for tag, val in (("packageId", str(uuid.uuid4())), ("masterAgentId", a.master), ("dealerNo", a.dealer),
                     ("agentId", a.master), ("targetAgentId", a.agent)):
        ET.SubElement(pkg, tag).text = val
    if cmd is not None:
        pkg.append(cmd)
        return pkg
    ET.SubElement(pkg, "ackPackageId").text = text(root, "packageId")
    ET.SubElement(pkg, "syncTimestamp").text = now
    ET.SubElement(pkg, "serverSyncTime").text = now
    if not a.full and text(root, "syncTimestamp"):
        ET.SubElement(pkg, "lastUpSync").text = text(root, "syncTimestamp")
        if a.device:
            ET.SubElement(pkg, "deviceLastUpSync").text = text(root, "syncTimestamp")
    if a.device:
        ET.SubElement(pkg, "deviceServerSyncTime").text = now
    for tag in ("agentLocation",) + (("deviceId", "deviceSerial", "smtpDeviceData") if a.device else ()):
        if root.find(tag) is not None:
            pkg.append(root.find(tag))
    return pkg


def send(a, cmd=None):
    if cmd is None:
        name = a.agent + ("-" + a.device if a.device else "") + ".xml"
        root = ET.parse(os.path.join(a.dir, name)).getroot()
    else:
        root = None
    pkg = package(root, a, cmd)
    body = ET.tostring(pkg, encoding="UTF-8")
    session = str(uuid.uuid4())
    now = datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")
    props = pika.BasicProperties(message_id=session, correlation_id=session, reply_to=a.master,
                                 content_type="application/xml", delivery_mode=2,
                                 headers={"serverTime": now[:19]})
    conn = connect()
    conn.channel().basic_publish(exchange(a), a.agent, body, props)
    conn.close()
    print("sent to %s session %s: %s" % (a.agent, session, " ".join(
        e.tag + ("=" + e.text if e.text and not len(e) else "") for e in pkg.iter() if e.tag not in ("PelsaVelSyncData",)
        and (e in pkg or e in (cmd if cmd is not None else ())))))


def main():
    p = argparse.ArgumentParser(description="PelsaVel master stand-in")
    p.add_argument("mode", choices=("listen", "command", "package"))
    p.add_argument("cmd", nargs="?")
    p.add_argument("--dealer", required=True)
    p.add_argument("--master", required=True)
    p.add_argument("--agent")
    p.add_argument("--device")
    p.add_argument("--toner")
    p.add_argument("--value")
    p.add_argument("--full", action="store_true")
    p.add_argument("--dir", default="/tmp/pelsavel-master")
    a = p.parse_args()
    if a.mode == "listen":
        return listen(a)
    if not a.agent:
        sys.exit("--agent is needed")
    if a.mode == "package":
        return send(a)
    if not a.cmd:
        sys.exit("the command name is needed")
    rc = ET.Element("remoteCommand")
    for tag, val in (("agentId", a.agent), ("deviceId", a.device), ("tonerId", a.toner),
                     ("stringValue", a.value), ("remoteCmd", a.cmd)):
        if val is not None:
            ET.SubElement(rc, tag).text = val
    send(a, rc)


if __name__ == "__main__":
    main()
