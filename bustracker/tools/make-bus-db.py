#!/usr/bin/env python3
"""Makes the bundled route database res/raw/bus (a zlib-compressed SQLite file, read by
data/BusDatabase.prepareDatabase) from the bus data that the server stand-in also serves
(stubs/src/main/resources/busdata/routes.json), and the same file as busdata/bus beside that data:
the database the server stand-in serves as its current data version (UpdateHandlers).
Run from the project's root after editing the data:
    python3 bustracker/tools/make-bus-db.py
"""
import hashlib, json, os, sqlite3, tempfile, zlib

root = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
data = json.load(open(os.path.join(root, "stubs/src/main/resources/busdata/routes.json"), encoding="utf-8"))
path = tempfile.mktemp(suffix=".sqlite")
db = sqlite3.connect(path)
db.executescript("""
create table routes(provider text, hash_md5 text, route_key integer primary key, route_id integer,
    route_name text, description text, category text, sequence integer, rtrip integer);
create table paths(route_key integer, path_id integer, path_name text);
create table stops(route_key integer, path_id integer, stop_id integer, stop_name text,
    sequence integer, lon real, lat real);
create index stops_route on stops(route_key, path_id);
""")
for r in data["routes"]:
    # the same fingerprint as the server stand-in's BusData.Route.md5()
    text = "%d|%s|%s|" % (r["key"], r["name"], r["description"]) + "".join(
        "%d:%s:%s;" % (p["id"], p["name"], "".join("%d," % s[0] for s in p["stops"])) for p in r["paths"])
    md5 = hashlib.md5(text.encode("utf-8")).hexdigest()
    db.execute("insert into routes values(?,?,?,?,?,?,?,?,0)", (r["provider"], md5, r["key"], r["id"],
               r["name"], r["description"], r["category"], r["sequence"]))
    for p in r["paths"]:
        db.execute("insert into paths values(?,?,?)", (r["key"], p["id"], p["name"]))
        for seq, (stop_id, name, lon, lat) in enumerate(p["stops"]):
            db.execute("insert into stops values(?,?,?,?,?,?,?)", (r["key"], p["id"], stop_id, name, seq, lon, lat))
db.commit()
db.close()
with open(path, "rb") as f:
    raw = f.read()
os.remove(path)
for target in ("bustracker/src/main/res/raw/bus", "stubs/src/main/resources/busdata/bus"):
    with open(os.path.join(root, target), "wb") as f:
        f.write(zlib.compress(raw, 9))
