#!/usr/bin/env python3
"""Builds the guide database asset from its SQL source.

Usage: build_db.py SQL_FILE DB_FILE   (the pom runs: data/gbg_data.sql -> target/assets/gbg_data.db)
"""
import os
import sqlite3
import sys


def build(sql_path, db_path):
    with open(sql_path, encoding="utf-8") as f:
        sql = f.read()
    if os.path.exists(db_path):
        os.remove(db_path)
    os.makedirs(os.path.dirname(os.path.abspath(db_path)), exist_ok=True)
    db = sqlite3.connect(db_path)
    try:
        db.executescript(sql)
        db.commit()
        db.execute("VACUUM")
    except sqlite3.Error:
        db.close()
        os.remove(db_path)
        raise
    db.close()


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    build(sys.argv[1], sys.argv[2])
